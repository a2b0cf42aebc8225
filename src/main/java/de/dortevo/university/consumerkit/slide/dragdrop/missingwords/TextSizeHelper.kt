package de.dortevo.university.consumerkit.slide.dragdrop.missingwords

import android.widget.TextView

/**
 * Measures text as the given text view draws it.
 */
class TextSizeHelper(private val textView: TextView) {

    /**
     * Width of the text in pixels, rounded up.
     */
    fun getTextSize(text: String): Int {
        return kotlin.math.ceil(textView.paint.measureText(text)).toInt()
    }
}
