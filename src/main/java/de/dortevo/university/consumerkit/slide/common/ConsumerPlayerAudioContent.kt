package de.dortevo.university.consumerkit.slide.common

/**
 * Implementers expose all of a slide's audio through this one list of groups.
 */
interface ConsumerPlayerAudioContent {
    val audioGroups: List<AudioGroup>
}
