/*
 * Validation for letter presentation slides that reports no problem for any content, so these
 * slides always pass.
 */
package de.dortevo.university.consumerkit.slide.nointeraction.letterpresentation

import de.dortevo.university.consumerkit.validation.ContentValidation

internal class LetterPresentationContentValidator(private val content: LetterPresentationContent) :
    ContentValidation {

    override fun isValidationBroken(): Boolean = false
}
