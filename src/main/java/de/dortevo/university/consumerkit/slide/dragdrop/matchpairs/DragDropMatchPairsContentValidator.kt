package de.dortevo.university.consumerkit.slide.dragdrop.matchpairs

import de.dortevo.university.consumerkit.validation.ContentValidation

/**
 * Broken without pairs, or with a pair missing its sentence or answer.
 */
internal class DragDropMatchPairsContentValidator(private val content: DragDropMatchPairsContent) : ContentValidation {
    override fun isValidationBroken(): Boolean = content.sentences.isEmpty() || content.sentences.any { it.sentence.isBlank() || it.answer.isBlank() }
}
