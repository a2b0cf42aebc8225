/*
 * Supplies the dialogue bubbles to a RecyclerView, alternating speakers: rows at even positions
 * use the start layout with startImage, and rows at odd positions use the end layout with the
 * optional endImage. The holder calls updateList once when binding and again when showing results,
 * each time replacing the whole list.
 */
package de.dortevo.university.consumerkit.slide.multiplechoice.dialogue.simple

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.slide.common.SimpleImage
import de.dortevo.university.consumerkit.slide.common.dialog.DialogueBubbleData
import de.dortevo.university.consumerkit.slide.common.dialog.EndChatViewHolder
import de.dortevo.university.consumerkit.slide.common.dialog.StartChatViewHolder
import de.dortevo.university.consumerkit.util.inflate

class ListAdapter(
    private val startImage: SimpleImage,
    private val endImage: SimpleImage?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val list = arrayListOf<DialogueBubbleData>()
    private val startViewType = 1
    private val endViewType = 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == startViewType)
            StartChatViewHolder(parent.inflate(R.layout.consumer_kit_dialogue_item_start))
        else
            EndChatViewHolder(parent.inflate(R.layout.consumer_kit_dialogue_item_end))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is StartChatViewHolder -> holder.bindData(startImage, list[position])
            is EndChatViewHolder -> holder.bindData(endImage, list[position])
        }
    }

    override fun getItemCount(): Int = list.size

    override fun getItemViewType(position: Int): Int {
        // Positions 0, 2 and 4 use the start layout, and positions 1 and 3 use the end layout, so
        // the speaker follows the sentence order, not the bubble data.
        return if (position % 2 == 0) startViewType else endViewType
    }

    /**
     * The old contents are cleared and every row is redrawn; no per-item change notification is
     * made.
     */
    fun updateList(newList: List<DialogueBubbleData>) {
        list.clear()
        list.addAll(newList)
        notifyDataSetChanged()
    }
}
