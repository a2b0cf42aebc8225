/*
 * Fills one score row with an index label, the content unit title, the score as a whole
 * percentage, and a line with language, subject and date.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentprofile.learningprogress.list

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.studentprofile.HScore
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

class ScoresViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
    private val iconLabel: TextView = view.findViewById(R.id.iconLabel)
    private val title: TextView = view.findViewById(R.id.title)
    private val score: TextView = view.findViewById(R.id.score)
    private val status: TextView = view.findViewById(R.id.status)
    /**
     * No time zone is set, so dates print in the device's default zone and locale.
     */
    private val formatterUTC: DateFormat = SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault())

    fun bind(_score: HScore) {
        // A subject index of -1 shows only the chapter index. Otherwise the label is subject times
        // ten plus chapter, so subject 2 and chapter 3 give "23".
        iconLabel.text = if (_score.yScore.subject.index == -1) {
            _score.yScore.chapter.index.toString()
        } else {
            ((_score.yScore.subject.index * 10) + _score.yScore.chapter.index).toString()
        }

        title.text = _score.yScore.contentUnit.title
        // value is read as a fraction, so 0.856 becomes 85.6 and prints as "86%".
        score.text = String.format("%.0f%%", 100 * _score.value / 1)
        status.text = "${_score.yScore.language} ${_score.yScore.subject.title}: ${formatterUTC.format(_score.date)}"
    }
}
