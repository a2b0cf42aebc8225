/*
 * Shows a lesson's title and a row of coin icons. bind uses 0.0 when there is no score, and passes
 * the value and the lesson type to Scores.getScore. That call returns a whole number, and
 * bindScore draws one coin for each.
 */
package de.dortevo.university.mobile.languageapplication.ui.contentunitsgroup.list

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.tools.Scores

class LessonViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val titleText: TextView = view.findViewById(R.id.title)
    private val progressContainer: LinearLayout = view.findViewById(R.id.progressContainer)

    fun bind(lessonData: LessonData) {
        titleText.text = lessonData.title
        bindScore(Scores.getScore(lessonData.score?.value ?: 0.0, lessonData.type))
    }

    private fun bindScore(score: Int) {
        // Holders are reused, so old coins are removed first; otherwise they would pile up across
        // rows.
        progressContainer.removeAllViews()
        progressContainer.visibility = if (score >= 1) View.VISIBLE else View.GONE
        // For 3 this adds three icons. For 0 or less the range is empty and the container stays
        // hidden.
        for (i in 1..score) {
            val icon = ImageView(progressContainer.context)
            progressContainer.addView(icon)
            icon.setImageResource(R.drawable.ic_coin_medium)
            icon.scaleType = ImageView.ScaleType.CENTER_INSIDE
            icon.adjustViewBounds = true
        }
    }
}
