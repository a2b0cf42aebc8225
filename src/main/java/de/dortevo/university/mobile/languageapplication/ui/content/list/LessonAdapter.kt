/*
 * Feeds a RecyclerView of lessons from a list held inside the adapter. setLessonData and clearAll
 * replace the whole list and redraw every row. updateLessonData sends an UpdatePayload, so only
 * the score or the image of the affected rows is redrawn. A click looks up the row's current
 * position in the list and passes that entry to the listener.
 */
package de.dortevo.university.mobile.languageapplication.ui.content.list

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.common.OnItemListener

class LessonAdapter(
    private val itemClickListener: OnItemListener<LessonData>
) : RecyclerView.Adapter<LessonViewHolder>() {

    /**
     * Filled only by setLessonData; the positions passed to the notify calls index into this list.
     */
    private val list = mutableListOf<LessonData>()

    override fun getItemCount() = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LessonViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_content_unit_lesson, parent, false)
        val holder = LessonViewHolder(itemView)
        itemView.setOnClickListener {
            // The position is read when the click happens, not when the row is bound, so a row
            // that has moved still reports its current entry; if the position is NO_POSITION or
            // past the end of the list, the click does nothing.
            holder.absoluteAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
                ?.let { list.getOrNull(it) }
                ?.let { content -> itemClickListener.onItem(content) }
        }
        return holder
    }

    override fun onBindViewHolder(holder: LessonViewHolder, position: Int) {
        holder.bind(list[position])
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: LessonViewHolder, position: Int, payloadList: MutableList<Any>) {
        // An empty payload list asks for a full rebind, which the base class routes to the
        // two-argument onBindViewHolder.
        if (payloadList.isEmpty()) {
            super.onBindViewHolder(holder, position, payloadList)
        } else {
            for (payload in payloadList) {
                // A payload that is not an UpdatePayload, or whose type is unknown, falls back to
                // a full bind.
                when ((payload as? UpdatePayload)?.type) {
                    UpdatePayload.TYPE_SCORE -> {
                        holder.updateScore(list[position])
                    }
                    UpdatePayload.TYPE_IMAGE -> {
                        holder.updateImage(list[position])
                    }
                    else -> {
                        holder.bind(list[position])
                    }
                }
            }
        }
    }

    fun updateLessonData(payload: UpdatePayload) {
        // POSITION_ALL refreshes every row: with 5 lessons it notifies positions 0 to 4, all with
        // the same payload.
        if (payload.position == UpdatePayload.POSITION_ALL) {
            notifyItemRangeChanged(0, list.size, payload)
        } else {
            notifyItemChanged(payload.position, payload)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setLessonData(data: List<LessonData>) {
        list.clear()
        list.addAll(data)
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun clearAll() {
        list.clear()
        notifyDataSetChanged()
    }
}
