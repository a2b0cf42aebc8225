/*
 * Reports video-only content broken when its video source is blank.
 */
package de.dortevo.university.consumerkit.slide.nointeraction.videoonly

import de.dortevo.university.consumerkit.validation.ContentValidation

/**
 * Broken without a video.
 */
internal class VideoOnlyContentValidator(private val content: VideoOnlyContent) : ContentValidation {
    /**
     * A whitespace-only source also counts as blank.
     */
    override fun isValidationBroken(): Boolean = content.video.videoSource.isBlank()
}
