package de.dortevo.university.consumerkit.slide.common

/**
 * videoSource is the video file's path; background is "WHITE" or "BLACK", objectFit "CONTAIN" or
 * "COVER".
 */
data class SimpleVideo(
    val videoSource: String,
    val background: String,
    val objectFit: String,
)
