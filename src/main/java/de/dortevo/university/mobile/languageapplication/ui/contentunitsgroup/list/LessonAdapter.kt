/*
 * Shows lesson rows in a RecyclerView, backed by a fixed list of LessonData. A click listener is
 * attached to each row's title once, when its holder is created. onBindViewHolder then only
 * refills that holder from the list entry at its position. A click reports the row's current
 * position to itemClickListener.
 */
package de.dortevo.university.mobile.languageapplication.ui.contentunitsgroup.list

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.common.OnItemListener
import de.dortevo.university.mobile.languageapplication.ui.util.inflate

class LessonAdapter (
    private val lessonList: List<LessonData>,
    internal val itemClickListener: OnItemListener
) : RecyclerView.Adapter<LessonViewHolder>() {

    override fun getItemCount(): Int = lessonList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LessonViewHolder {
        val viewHolder =  LessonViewHolder(parent.inflate(R.layout.item_content_unit_lesson))
        viewHolder.titleText.setOnClickListener {
            // The position is read when the click happens, so it stays correct after the holder is
            // reused. Negative values mean the holder is no longer bound and are ignored.
            viewHolder.bindingAdapterPosition.let { position ->
                if (position >= 0) itemClickListener.onItem(position)
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: LessonViewHolder, position: Int) {
        holder.bind(lessonList[position])
    }
}
