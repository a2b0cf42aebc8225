/*
 * Displays the chat lines in order, growing by one item per addItem call, and picks a start or end
 * layout from each item's side. A shared lastAnimatedIndex makes each row animate only the first
 * time it is bound. clear empties the list and resets that marker so a replay animates again.
 */
package de.dortevo.university.consumerkit.slide.nointeraction.groupdialog

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.slide.common.dialog.ChatSide
import de.dortevo.university.consumerkit.slide.common.dialog.DialogViewHolder
import de.dortevo.university.consumerkit.slide.common.dialog.EndChatViewHolder
import de.dortevo.university.consumerkit.slide.common.dialog.ListItemData
import de.dortevo.university.consumerkit.slide.common.dialog.StartChatViewHolder
import de.dortevo.university.consumerkit.util.inflate

class ListAdapter : RecyclerView.Adapter<DialogViewHolder>() {

    private val list: MutableList<ListItemData> = mutableListOf()

    fun addItem(item: ListItemData) {
        list.add(item)
        // Notifies only the new position, so only that row is bound; for example, a third item
        // lands at index 2.
        notifyItemInserted(list.lastIndex)
    }

    fun clear() {
        // Reset so rows from 0 onward animate again after a replay.
        lastAnimatedIndex = -1
        list.clear()
        notifyDataSetChanged()
    }

    private val startViewType = 1
    private val endViewType = 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DialogViewHolder {
        if (viewType == startViewType) {
            return StartChatViewHolder(
                parent.inflate(
                    R.layout.consumer_kit_dialog_item_start
                )
            )
        }
        return EndChatViewHolder(parent.inflate(R.layout.consumer_kit_dialog_item_end))
    }

    /**
     * Highest position already animated; -1 means none.
     */
    private var lastAnimatedIndex = -1

    override fun onBindViewHolder(holder: DialogViewHolder, position: Int) {
        when (holder) {
            is StartChatViewHolder -> {
                holder.bindData(list[position])
            }
            is EndChatViewHolder -> {
                holder.bindData(list[position])
            }
        }

        when {
            // A row at a position past the marker animates once. Rebinding an older row, such as
            // when scrolling back, clears its animation instead.
            holder.bindingAdapterPosition > lastAnimatedIndex -> {
                holder.startAnimation()
                lastAnimatedIndex = holder.bindingAdapterPosition
            }
            else -> holder.clearAnimation()
        }
    }

    override fun getItemCount(): Int = list.size

    override fun getItemViewType(position: Int): Int {
        // LEFT uses the start layout; every other side falls to the end layout.
        return when (list[position].side) {
            ChatSide.LEFT -> startViewType
            else -> endViewType
        }
    }

    override fun onViewDetachedFromWindow(holder: DialogViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // Stops any running animation so a recycled view does not carry it into another row.
        holder.clearAnimation()
    }
}
