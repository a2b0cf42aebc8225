/*
 * Reports video-sentence content broken when its video source is blank.
 */
package de.dortevo.university.consumerkit.slide.nointeraction.videosentence

import de.dortevo.university.consumerkit.validation.ContentValidation

/**
 * Broken without a video.
 */
internal class VideoSentenceContentValidator(private val content: VideoSentenceContent) : ContentValidation {
    /**
     * Only the video source is checked; whitespace-only fails too.
     */
    override fun isValidationBroken(): Boolean = content.video.videoSource.isBlank()
}
