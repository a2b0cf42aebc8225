/*
 * Reports image-only content broken when its image source is blank.
 */
package de.dortevo.university.consumerkit.slide.nointeraction.imageonly

import de.dortevo.university.consumerkit.validation.ContentValidation

/**
 * Broken without an image.
 */
internal class ImageOnlyContentValidator(private val content: ImageOnlyContent) : ContentValidation {
    /**
     * A whitespace-only source also counts as blank.
     */
    override fun isValidationBroken(): Boolean = content.image.imageSource.isBlank()
}
