/*
 * Renders markdown into TextViews and builds fill-in-the-blank question text. Answers arrive
 * pipe-separated. The placeholders $1, $2 and so on in a question become "..." before answering
 * and the trimmed answers afterwards.
 */
package de.dortevo.university.consumerkit.util

import android.content.Context
import android.widget.TextView
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.markup.Markup

object Text {
    fun setText(text: String, textView: TextView, context: Context? = null) {
        val contextToUse = context ?: textView.context
        try {
            // If Markup rendering throws anything, the raw, unformatted text is shown instead.
            Markup.getMarkwonInstance(contextToUse).setMarkdown(textView, Markup.normalizeText(text))
        } catch (throwable: Throwable) {
            textView.text = text
        }
    }

    fun threeDotsWithSpaceBeforeDot(source: String): String {
        return source
            .replace("....", "... .")
            .replace("...,", "... ,")
            .replace("...?", "... ?")
            .replace("...!", "... !")
            .replace("...:", "... :")
            .replace("...;", "... ;")
    }

    fun replaceColumnWithComma(source: String): String {
        // For example, "a | b|c" becomes "a, b, c".
        return source.split("|").fold(
            initial = ""
        ) { acc, answer ->
            if (acc.isEmpty()) {
                answer.trim()
            } else {
                "$acc, ${answer.trim()}"
            }
        }
    }

    fun questionBuild(question: String?, answer: String): String? {
        if (question == null || question.isBlank()) {
            return null
        }
        // Only the number of answers matters here. With two answers, "$1 and $2." becomes "... and
        // ...." and then "... and ... ." after dot spacing.
        return answer.split("|").foldIndexed(
            initial = question
        ) { index, acc, _ ->
            threeDotsWithSpaceBeforeDot(acc.replace("$" + (index + 1), "..."))
        }
    }

    fun questionAfterAnswered(questionRaw: String, answer: String): String {
        return answer.split("|").foldIndexed(
            initial = questionRaw
        ) { index, acc, answer ->
            acc.replace("$" + (index + 1), answer.trim())
        }
    }

    fun fixTextHeight(textView: TextView, context: Context? = null) {
        val contextToUse = context ?: textView.context
        val margin = contextToUse.resources.getDimensionPixelSize(R.dimen.consumer_kit_adaptive_spacing)
        // The update is posted so that lineCount reflects the laid-out text. minHeight becomes the
        // line count times (lineHeight + lineSpacingExtra), plus the adaptive spacing margin.
        textView.post {
            textView.minHeight = (((textView.lineHeight + textView.lineSpacingExtra) * textView.lineCount).toInt() + margin)
        }
    }
}
