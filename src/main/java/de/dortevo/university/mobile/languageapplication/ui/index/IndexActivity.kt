package de.dortevo.university.mobile.languageapplication.ui.index

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

import java.util.Locale

/**
 * Colours the first case-insensitive match of highlightText in fulltext, plus the last match only
 * when there are exactly two. An empty query or no match sets the plain text.
 */
fun TextView.setHighLightText(
    fulltext: String,
    highlightText: String,
    @ColorRes highlightColor: Int,
) {
    val color = ContextCompat.getColor(context, highlightColor)
    val spannable = SpannableString(fulltext)
    when {
        highlightText.isNotEmpty() && fulltext.lowercase()
            .contains(highlightText.lowercase(Locale.ROOT)) -> {

            // first occurrence
            val fullTextLowerCase = fulltext.lowercase()
            val startIndexIncludeHighLight =
                fullTextLowerCase.indexOf(highlightText.lowercase(Locale.ROOT))

            val endIndex = startIndexIncludeHighLight + highlightText.length
            spannable.setSpan(
                ForegroundColorSpan(color),
                startIndexIncludeHighLight,
                endIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // last occurrence when the text contains exactly two matches
            val occurrencesCount = (
                    fullTextLowerCase.length -
                            fullTextLowerCase.replace(
                                highlightText.lowercase(Locale.ROOT),
                                ""
                            ).length
                    ) / highlightText.length
            // The isNotEmpty check above keeps the division from being by zero. Example: fulltext
            // "abcab", query "ab" gives (5 - 1) / 2 = 2.
            if (occurrencesCount == 2) {
                val lastIndexIncludeHighLight = fullTextLowerCase.lastIndexOf(
                    highlightText.lowercase(Locale.ROOT)
                )
                val lastEndIndex = lastIndexIncludeHighLight + highlightText.length
                spannable.setSpan(
                    ForegroundColorSpan(color),
                    lastIndexIncludeHighLight,
                    lastEndIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            text = spannable
        }
        else -> {
            text = fulltext
        }
    }
}
