package de.dortevo.university.consumerkit.slide.dragdrop.matchpairs

import android.widget.LinearLayout

/**
 * One row: where the answer is dropped, where it is dragged from, and the row's right answer and
 * its shown alternative.
 */
class RowSentenceInfo(
    val dropLayout: LinearLayout,
    val sourceLayout: LinearLayout,
    val answerSentenceText: String,
    val alternativeSentenceText: String,
)
