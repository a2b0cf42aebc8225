package de.dortevo.university.consumerkit.slide.dragdrop.sequence

import de.dortevo.university.consumerkit.validation.ContentValidation

/**
 * Broken with fewer than two sentences to put in order.
 */
internal class DragDropSequenceContentValidator(private val content: DragDropSequenceContent) : ContentValidation {
    override fun isValidationBroken(): Boolean = content.sentences.size < 2
}
