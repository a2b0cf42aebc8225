/*
 * Reports a shown-only dialog broken when it has no sentences.
 */
package de.dortevo.university.consumerkit.slide.nointeraction.dialogonly

import de.dortevo.university.consumerkit.validation.ContentValidation

/**
 * Broken without sentences.
 */
internal class DialogOnlyContentValidator(private val content: DialogOnlyContent) : ContentValidation {
    /**
     * Audio groups and images are not checked here.
     */
    override fun isValidationBroken(): Boolean = content.dialogSentences.isEmpty()
}
