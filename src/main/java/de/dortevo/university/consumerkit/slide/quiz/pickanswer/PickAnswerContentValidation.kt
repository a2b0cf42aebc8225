/*
 * Reports a Pick Answer slide's content as broken when it has no alternatives to choose from.
 */
package de.dortevo.university.consumerkit.slide.quiz.pickanswer

import de.dortevo.university.consumerkit.validation.ContentValidation

internal class PickAnswerContentValidation(private val content: PickAnswerContent) : ContentValidation {
    override fun isValidationBroken(): Boolean {
        return content.alternatives.isEmpty()
    }

}
