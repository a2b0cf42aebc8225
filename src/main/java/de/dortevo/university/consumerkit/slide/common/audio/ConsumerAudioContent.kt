package de.dortevo.university.consumerkit.slide.common.audio

/**
 * Content whose audio groups the consumer plays when the slide is shown.
 */
interface ConsumerAudioContent {
    val audioGroups: List<AudioGroup>
}
