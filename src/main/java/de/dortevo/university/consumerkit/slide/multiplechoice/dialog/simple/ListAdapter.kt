/*
 * Shows chat sentences in a RecyclerView, choosing a start or an end bubble layout from each
 * item's side. The adapter keeps its own list of items. updateList replaces that list and redraws
 * every row, and getItemViewType, onCreateViewHolder and onBindViewHolder all read from it by
 * position.
 */
package de.dortevo.university.consumerkit.slide.multiplechoice.dialog.simple

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.slide.common.dialog.ChatSide
import de.dortevo.university.consumerkit.slide.common.dialog.EndChatViewHolder
import de.dortevo.university.consumerkit.slide.common.dialog.ListItemData
import de.dortevo.university.consumerkit.slide.common.dialog.StartChatViewHolder
import de.dortevo.university.consumerkit.util.inflate

class ListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The copy here is filled only through updateList.
     */
    private val list = mutableListOf<ListItemData>()
    /**
     * Any view type other than startViewType produces an end bubble.
     */
    private val startViewType = 1
    private val endViewType = 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == startViewType) StartChatViewHolder(parent.inflate(R.layout.consumer_kit_dialog_item_start))
        else EndChatViewHolder(parent.inflate(R.layout.consumer_kit_dialog_item_end))
    }

    /**
     * The holder's class, set by the view type, picks which bindData runs.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is StartChatViewHolder -> holder.bindData(list[position])
            is EndChatViewHolder -> holder.bindData(list[position])
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun getItemViewType(position: Int): Int {
        // Only LEFT maps to the start layout; every other side uses the end layout.
        return when (list[position].side) {
            ChatSide.LEFT -> startViewType
            else -> endViewType
        }
    }

    /**
     * Copies the items, so later changes to newList do not reach the adapter; notifyDataSetChanged
     * rebinds all rows without item animations.
     */
    fun updateList(newList: List<ListItemData>) {
        list.clear()
        list.addAll(newList)
        notifyDataSetChanged()
    }
}
