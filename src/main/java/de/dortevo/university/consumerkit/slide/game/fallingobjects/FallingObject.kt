package de.dortevo.university.consumerkit.slide.game.fallingobjects

import de.dortevo.university.consumerkit.slide.common.SimpleImage
import de.dortevo.university.consumerkit.slide.common.audio.AudioData

/**
 * A falling leaf: the audio that names it and its text or image.
 */
data class FallingObject(
    val audio: AudioData,
    val text: String,
    val image: SimpleImage?,
)
