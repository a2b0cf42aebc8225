package de.dortevo.university.consumerkit.slide.dragdrop.text

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The views of one row: the answer's source, the dragged answer, the sentence and the drop place.
 */
data class CellView(
    val sourceLayout: LinearLayout,
    val dragTextView: TextView,
    val sentenceTextView: TextView,
    val destinationLayout: LinearLayout,
) {
    /**
     * Shows or hides (GONE) the whole row.
     */
    var visible: Boolean
        get() = sourceLayout.visibility == View.VISIBLE
        set(value) {
            val visibility = if (value) View.VISIBLE else View.GONE
            listOf(sourceLayout, dragTextView, sentenceTextView, destinationLayout).forEach { it.visibility = visibility }
        }
}
