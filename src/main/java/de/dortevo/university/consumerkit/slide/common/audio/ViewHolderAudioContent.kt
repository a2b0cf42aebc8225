package de.dortevo.university.consumerkit.slide.common.audio

/**
 * Content whose audio groups the slide's view holder plays itself, not the consumer.
 */
interface ViewHolderAudioContent {
    val audioGroups: List<AudioGroup>
}
