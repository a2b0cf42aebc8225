package de.dortevo.university.consumerkit.slide.nointeraction.imagesentence

import de.dortevo.university.consumerkit.validation.ContentValidation

/**
 * Broken when fewer images are given than the slide shows.
 */
internal class ImageSentenceContentValidator(private val content: ImageSentenceContent) : ContentValidation {
    override fun isValidationBroken(): Boolean = content.imageList.size < content.imagesCount
}
