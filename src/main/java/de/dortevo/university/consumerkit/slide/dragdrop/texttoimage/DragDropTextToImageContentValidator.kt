package de.dortevo.university.consumerkit.slide.dragdrop.texttoimage

import de.dortevo.university.consumerkit.validation.ContentValidation

/**
 * Broken without images or with more than the four columns the slide has.
 */
internal class DragDropTextToImageContentValidator(private val content: DragDropTextToImageContent) : ContentValidation {
    override fun isValidationBroken(): Boolean = content.textImageList.size !in 1..4
}
