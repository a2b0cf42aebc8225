/*
 * Exposes the audio groups a content item supplies, typed as the AudioGroup from the audio
 * subpackage.
 */
package de.dortevo.university.consumerkit.slide.common

import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup

interface ConsumerPlayerAudioContent {
    val audioGroups: List<AudioGroup>
}
