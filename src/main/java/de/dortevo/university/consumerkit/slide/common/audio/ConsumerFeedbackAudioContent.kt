package de.dortevo.university.consumerkit.slide.common.audio

/**
 * Content whose feedback audio groups the consumer plays when the answer is shown.
 */
interface ConsumerFeedbackAudioContent {
    val feedbackAudioGroups: List<AudioGroup>
}
