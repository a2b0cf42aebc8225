/*
 * Holds the chat items shown by the dialog slide and builds a start-aligned or end-aligned row for
 * each one based on its side. New rows animate only once: lastAnimatedIndex records the highest
 * position already animated, so rebinding an older row on scroll clears its animation instead of
 * replaying it. Items arrive one at a time through addToList or all at once through updateList.
 * Calling clear, or emptying the list, resets the animation index.
 */
package de.dortevo.university.consumerkit.slide.nointeraction.dialogonly

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.slide.common.dialog.ChatSide
import de.dortevo.university.consumerkit.slide.common.dialog.DialogViewHolder
import de.dortevo.university.consumerkit.slide.common.dialog.EndChatViewHolder
import de.dortevo.university.consumerkit.slide.common.dialog.ListItemData
import de.dortevo.university.consumerkit.slide.common.dialog.StartChatViewHolder
import de.dortevo.university.consumerkit.util.inflate

internal class ListAdapter : RecyclerView.Adapter<DialogViewHolder>() {

    private val list: MutableList<ListItemData> = mutableListOf()
    private val startViewType = 1
    private val endViewType = 2
    /**
     * -1 means no row has animated yet, so position 0 animates on its first bind.
     */
    private var lastAnimatedIndex = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DialogViewHolder {
        return when (viewType) {
            startViewType ->
                StartChatViewHolder(parent.inflate(R.layout.consumer_kit_dialog_item_start, false))
            else -> EndChatViewHolder(parent.inflate(R.layout.consumer_kit_dialog_item_end, false))
        }
    }

    override fun onBindViewHolder(holder: DialogViewHolder, position: Int) {
        when (holder) {
            is StartChatViewHolder -> holder.bindData(list[position])
            is EndChatViewHolder -> holder.bindData(list[position])
        }
        // Example: after rows 0 to 4 have animated, binding row 2 again clears its animation,
        // while binding row 5 plays it and moves the index to 5.
        if (holder.bindingAdapterPosition > lastAnimatedIndex) {
            holder.startAnimation()
            lastAnimatedIndex = holder.bindingAdapterPosition
        } else {
            holder.clearAnimation()
        }
    }

    override fun getItemCount(): Int {
        // Resetting here covers any path that empties the list, so the next first item animates
        // again.
        if (list.isEmpty()) lastAnimatedIndex = -1
        return list.count()
    }

    override fun getItemViewType(position: Int): Int {
        // Only LEFT maps to the start layout; every other side uses the end layout.
        return when (list[position].side) {
            ChatSide.LEFT -> startViewType
            else -> endViewType
        }
    }

    override fun onViewDetachedFromWindow(holder: DialogViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // Stops a running animation on a row that leaves the screen, so it does not continue when
        // the view is reused.
        holder.clearAnimation()
    }

    /**
     * Pass resetAnimatedIndex to have every new row animate; otherwise only positions past the
     * current index do.
     */
    fun updateList(newList: List<ListItemData>, resetAnimatedIndex: Boolean = false) {
        if (resetAnimatedIndex) lastAnimatedIndex = -1
        list.clear()
        list.addAll(newList)
        notifyDataSetChanged()
    }

    fun addToList(item: ListItemData) {
        list.add(item)
        // Notifies only the new last position, so earlier rows are not rebound.
        notifyItemInserted(list.lastIndex)
    }

    fun clear() {
        lastAnimatedIndex = -1
        list.clear()
        notifyDataSetChanged()
    }
}
