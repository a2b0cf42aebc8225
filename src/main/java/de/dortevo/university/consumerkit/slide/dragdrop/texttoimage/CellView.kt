package de.dortevo.university.consumerkit.slide.dragdrop.texttoimage

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The views of one column: the text's source, the dragged text, the image and the drop place.
 */
data class CellView(
    val sourceLayout: LinearLayout,
    val dragTextView: TextView,
    val imageView: ImageView,
    val destinationLayout: LinearLayout,
) {
    /**
     * Shows or hides (GONE) the whole column.
     */
    fun setVisible(isVisible: Boolean) {
        val visibility = if (isVisible) View.VISIBLE else View.GONE
        listOf(sourceLayout, dragTextView, imageView, destinationLayout).forEach { it.visibility = visibility }
    }
}
