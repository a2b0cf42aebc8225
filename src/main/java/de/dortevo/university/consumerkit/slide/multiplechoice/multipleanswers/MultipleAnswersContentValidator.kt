/*
 * Checks a multiple-answers slide against structural rules and reports it as broken when its
 * answer count or layout falls outside what this slide type allows.
 */
package de.dortevo.university.consumerkit.slide.multiplechoice.multipleanswers

import de.dortevo.university.consumerkit.validation.ContentValidation

class MultipleAnswersContentValidator(private val content: MultipleAnswersContent) : ContentValidation {

    override fun isValidationBroken(): Boolean {
        val answerSize = content.answers.size
        // Broken when there are fewer than 2 or more than 4 answers, or the layout is none of the
        // four listed names; for example, 3 answers with "WITH_TEXT" passes, while 5 answers
        // fails.
        return if (answerSize !in 2..4 || !(content.properties.layout == "WITH_IMAGE_NARROW"
                    || content.properties.layout == "WITH_IMAGE_WIDE"
                    || content.properties.layout == "WITH_VIDEO"
                    || content.properties.layout == "WITH_TEXT")
        ) {
            true
        } else {
            false
        }
    }

}
