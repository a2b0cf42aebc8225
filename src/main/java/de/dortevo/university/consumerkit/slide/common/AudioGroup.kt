/*
 * Bundles a list of audio entries with a repeat count and an ordering position.
 */
package de.dortevo.university.consumerkit.slide.common

data class AudioGroup(
    val id: Long,
    val audios: List<AudioData>,
    val repeat: Int,
    val order: Int
)
