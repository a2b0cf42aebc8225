package de.dortevo.university.consumerkit.slide.dragdrop.word

import de.dortevo.university.consumerkit.validation.ContentValidation

/**
 * Broken without terms, or with a fixed index outside them.
 */
internal class DragDropWordsContentValidator(private val content: DragDropWordsContent) : ContentValidation {
    override fun isValidationBroken(): Boolean = content.correctCombination.isEmpty() || content.fixedTermsIndexes.any { it !in content.correctCombination.indices }
}
