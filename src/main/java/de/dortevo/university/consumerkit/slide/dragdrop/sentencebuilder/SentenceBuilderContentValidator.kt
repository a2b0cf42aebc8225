package de.dortevo.university.consumerkit.slide.dragdrop.sentencebuilder

import de.dortevo.university.consumerkit.validation.ContentValidation

/**
 * Broken without terms to build the sentence from.
 */
internal class SentenceBuilderContentValidator(private val content: SentenceBuilderContent) : ContentValidation {
    override fun isValidationBroken(): Boolean = content.correctCombination.isEmpty()
}
