package de.dortevo.university.consumerkit.slide.dragdrop.text

import de.dortevo.university.consumerkit.validation.ContentValidation

/**
 * Broken without sentences or with more than the four rows the slide has.
 */
internal class DragDropTextContentValidator(private val content: DragDropTextContent) : ContentValidation {
    override fun isValidationBroken(): Boolean = content.textToTextDragList.size !in 1..4
}
