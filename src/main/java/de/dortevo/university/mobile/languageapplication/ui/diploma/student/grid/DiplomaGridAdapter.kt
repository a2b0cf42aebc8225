/*
 * Shows StudentDownloadableViewData entries in a RecyclerView and passes a tapped entry to
 * onClicked. setData replaces the whole list, then reports the removal and the insertion.
 */
package de.dortevo.university.mobile.languageapplication.ui.diploma.student.grid

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R

class DiplomaGridAdapter(
    private val onClicked: (StudentDownloadableViewData) -> Unit
) : RecyclerView.Adapter<DiplomaGridViewHolder>() {

    private val list: MutableList<StudentDownloadableViewData> by lazy { mutableListOf() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiplomaGridViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_student_diploma, parent, false)
        return DiplomaGridViewHolder(view).apply {
            itemView.setOnClickListener {
                // The position is read when the click happens, so it follows later list changes;
                // NO_POSITION and out-of-range indexes are ignored.
                val pos = absoluteAdapterPosition
                if (pos != RecyclerView.NO_POSITION) list.getOrNull(pos)?.also(onClicked)
            }
        }
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: DiplomaGridViewHolder, position: Int) {
        holder.bind(list[position])
    }

    fun setData(content: List<StudentDownloadableViewData>) {
        val size = list.size
        list.clear()
        list.addAll(content)

        // The old size is saved before clearing, so the removal covers the previous items and the
        // insertion covers the new ones.
        notifyItemRangeRemoved(0, size)
        notifyItemRangeInserted(0, list.size)
    }

    companion object {
        const val NR_OF_COLUMNS = 4
        const val NR_OF_COLUMNS_COMPACT = 2
    }
}
