/*
 * Holds the dialogue bubbles for the slide's RecyclerView and gives rows two different bubble
 * layouts by position: even rows use the start layout and odd rows the end layout. updateList
 * replaces all entries and redraws every row. Each bound holder starts its animation, which is
 * cleared when its view leaves the window.
 */
package de.dortevo.university.consumerkit.slide.multiplechoice.dialogue.image

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.slide.common.dialog.DialogViewHolder
import de.dortevo.university.consumerkit.slide.common.dialog.DialogueBubbleData
import de.dortevo.university.consumerkit.slide.common.dialog.EndChatViewHolder
import de.dortevo.university.consumerkit.slide.common.dialog.StartChatViewHolder
import de.dortevo.university.consumerkit.util.inflate

class ListAdapter : RecyclerView.Adapter<DialogViewHolder>() {

    /**
     * The adapter's own list; updateList copies the entries in, so later changes to the caller's
     * list do not alter it.
     */
    private val list: MutableList<DialogueBubbleData> = mutableListOf()
    private val startViewType = 1
    private val endViewType = 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DialogViewHolder =
        when (viewType) {
            startViewType -> {
                StartChatViewHolder(
                    parent.inflate(
                        R.layout.consumer_kit_dialogue_item_start
                    )
                )
            }
            else -> {
                EndChatViewHolder(
                    parent.inflate(
                        R.layout.consumer_kit_dialogue_item_end
                    )
                )
            }
        }

    override fun onBindViewHolder(holder: DialogViewHolder, position: Int) {
        when (holder) {
            is StartChatViewHolder -> holder.bindData(null, list[position])
            is EndChatViewHolder -> holder.bindData(null, list[position])
        }
        // Runs on every bind, so rows rebound after notifyDataSetChanged animate again.
        holder.startAnimation()
    }

    override fun getItemCount(): Int = list.size

    /**
     * Example: positions 0 and 2 use the start layout, and positions 1 and 3 use the end layout.
     */
    override fun getItemViewType(position: Int) =
        if (position % 2 == 0) startViewType else endViewType

    override fun onViewDetachedFromWindow(holder: DialogViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.clearAnimation()
    }

    fun listSize() = list.size

    fun updateList(newList: List<DialogueBubbleData>) {
        list.clear()
        list.addAll(newList)
        // Rebinds every row, so after showAnswerResults the whole dialogue is redrawn with the
        // filled-in sentences.
        notifyDataSetChanged()
    }
}
