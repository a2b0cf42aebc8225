/*
 * Shows HScore items as rows inflated from item_student_score and reports a tapped row's item
 * through clickListener.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentprofile.learningprogress.list

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.studentprofile.HScore
import de.dortevo.university.mobile.languageapplication.ui.util.inflate

class ScoreAdapter : RecyclerView.Adapter<ScoresViewHolder>() {
    private val list = mutableListOf<HScore>()
    var clickListener: ((HScore) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScoresViewHolder {
        val holder = ScoresViewHolder(parent.inflate(R.layout.item_student_score))
        // The listener is attached once per holder and looks up the position at tap time, so a
        // recycled holder reports the item it currently shows. Taps that land while the position
        // is NO_POSITION during a pending layout change are ignored.
        holder.itemView.setOnClickListener {
            val position = holder.bindingAdapterPosition
            if (position == RecyclerView.NO_POSITION) return@setOnClickListener
            clickListener?.invoke(
                list[position]
            )
        }
        return holder
    }

    override fun onBindViewHolder(holder: ScoresViewHolder, position: Int) {
        holder.bind(list[position])
    }

    override fun getItemCount() = list.size

    /**
     * Copies newList's items into the adapter's own list, then redraws every row, since no
     * per-item changes are worked out.
     */
    fun updateList(newList: List<HScore>) {
        list.clear()
        list.addAll(newList)
        notifyDataSetChanged()
    }
}
