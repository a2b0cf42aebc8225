/*
 * Feeds dialogue bubbles into a RecyclerView and gives each one a start-speaker or end-speaker
 * layout and image. The position of a bubble picks its view type. That type picks the layout in
 * onCreateViewHolder, and the holder class then picks the image in onBindViewHolder. Callers fill
 * the list with updateList, or append one bubble at a time with addToList. Each bind starts the
 * holder's animation, and detaching a view clears it.
 */
package de.dortevo.university.consumerkit.slide.multiplechoice.dialogue.audio

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.slide.common.SimpleImage
import de.dortevo.university.consumerkit.slide.common.dialog.DialogViewHolder
import de.dortevo.university.consumerkit.slide.common.dialog.DialogueBubbleData
import de.dortevo.university.consumerkit.slide.common.dialog.EndChatViewHolder
import de.dortevo.university.consumerkit.slide.common.dialog.StartChatViewHolder
import de.dortevo.university.consumerkit.util.inflate

internal class ListAdapter(
    private val startImage: SimpleImage,
    private val endImage: SimpleImage?
) : RecyclerView.Adapter<DialogViewHolder>() {

    /**
     * Only updateList and addToList change this list, and getItemViewType relies on the order of
     * its items.
     */
    private val list = mutableListOf<DialogueBubbleData>()
    private val startViewType = 1
    private val endViewType = 2

    /**
     * Any view type other than startViewType gets the end layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DialogViewHolder {
        return if (viewType == startViewType) {
            StartChatViewHolder(parent.inflate(R.layout.consumer_kit_dialogue_item_start))
        } else {
            EndChatViewHolder(parent.inflate(R.layout.consumer_kit_dialogue_item_end))
        }
    }

    /**
     * The holder's class, not the position, decides which image is bound, so a null endImage
     * reaches every end bubble.
     */
    override fun onBindViewHolder(holder: DialogViewHolder, position: Int) {
        when (holder) {
            is StartChatViewHolder -> {
                holder.bindData(startImage, list[position])
            }
            is EndChatViewHolder -> {
                holder.bindData(endImage, list[position])
            }
        }
        // Runs on every bind, so a recycled view replays its animation.
        holder.startAnimation()
    }

    override fun getItemCount(): Int {
        return list.size
    }

    // Bubbles alternate between the start and the end speaker
    override fun getItemViewType(position: Int): Int = if (position % 2 == 0) {
        startViewType
    } else {
        endViewType
    }

    override fun onViewDetachedFromWindow(holder: DialogViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // Clearing here stops the animation on views that scroll out.
        holder.clearAnimation()
    }

    fun listSize() = list.size

    /**
     * Replaces the whole list and redraws every row.
     */
    fun updateList(newList: List<DialogueBubbleData>) {
        list.clear()
        list.addAll(newList)
        notifyDataSetChanged()
    }

    /**
     * Only the new last row is notified, so the rows already shown keep their state.
     */
    fun addToList(item: DialogueBubbleData) {
        list.add(item)
        // With 3 items, the new item lands at index 3, which is odd, so it gets the end layout.
        notifyItemInserted(list.lastIndex)
    }
}
