package de.dortevo.university.mobile.languageapplication.ui.keyword

import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan

import java.util.regex.Pattern

/**
 * Sizes the second line break of every blank line to [spacing] dp
 */
private fun SpannableString.setParagraphSpacing(spacing: Int) {
    // Matches do not overlap, so "\n\n\n" is sized once. For "a\n\nb", only index 3 gets the span.
    Pattern.compile("\n\n").matcher(this).let { matcher ->
        while (matcher.find()) {
            setSpan(
                AbsoluteSizeSpan(spacing, true),
                matcher.start() + 1,
                matcher.end(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }
}
