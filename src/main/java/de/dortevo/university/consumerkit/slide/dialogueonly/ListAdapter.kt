/*
 * Turns the shared bubble list into alternating chat rows. Even positions use the start layout
 * with the start image, and odd positions use the end layout with the end image. The list is held
 * by reference, so the owner's additions appear once it notifies the adapter. Each row's animation
 * starts on bind and is cleared when the row detaches.
 */
package de.dortevo.university.consumerkit.slide.dialogueonly

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.slide.common.SimpleImage
import de.dortevo.university.consumerkit.slide.common.dialog.DialogViewHolder
import de.dortevo.university.consumerkit.slide.common.dialog.DialogueBubbleData
import de.dortevo.university.consumerkit.slide.common.dialog.EndChatViewHolder
import de.dortevo.university.consumerkit.slide.common.dialog.StartChatViewHolder
import de.dortevo.university.consumerkit.util.inflate

class ListAdapter(
    private val list: List<DialogueBubbleData>,
    private val startImage: SimpleImage, private val endImage: SimpleImage?
) : RecyclerView.Adapter<DialogViewHolder>() {
    /**
     * View types returned by getItemViewType; any type other than startViewType gets the end
     * layout.
     */
    private val startViewType = 1
    private val endViewType = 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DialogViewHolder {
        return if (viewType == startViewType) {
            StartChatViewHolder(
                parent.inflate(R.layout.consumer_kit_dialogue_item_start)
            )
        } else {
            EndChatViewHolder(
                parent.inflate(R.layout.consumer_kit_dialogue_item_end)
            )
        }
    }

    override fun onBindViewHolder(holder: DialogViewHolder, position: Int) {
        if (holder is StartChatViewHolder) {
            holder.bindData(startImage, list[position])
        } else if (holder is EndChatViewHolder) {
            // endImage may be null and is passed on unchanged.
            holder.bindData(endImage, list[position])
        }
        holder.startAnimation()
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun getItemViewType(position: Int): Int {
        // Side is chosen by position alone: 0 and 2 are start rows, 1 and 3 are end rows.
        return if (position % 2 == 0) startViewType else endViewType
    }

    /**
     * The row stops animating when it leaves the window; the next bind starts the animation again.
     */
    override fun onViewDetachedFromWindow(holder: DialogViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.clearAnimation()
    }
}
