/*
 * Flags a multiple choice images slide as broken when it has fewer than two or more than four
 * images, or when any image has a blank source.
 */
package de.dortevo.university.consumerkit.slide.multiplechoice.images

import de.dortevo.university.consumerkit.validation.ContentValidation

class MultipleChoiceImagesContentValidator(private val content: MultipleChoiceImagesContent) :
        ContentValidation {
    override fun isValidationBroken(): Boolean {

        if (content.images.size !in 2..4) {
            return true
        }

        // Broken if any image has a blank image source
        return content.images.any { it.image.imageSource.isBlank() }
    }
}
