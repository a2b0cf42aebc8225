package de.dortevo.university.consumerkit.slide.game.windows

import de.dortevo.university.consumerkit.slide.common.SimpleImage
import de.dortevo.university.consumerkit.slide.common.audio.AudioData

/**
 * What a window shows (image or text) and the audio that names it.
 */
data class WindowsItem(
    val id: Long,
    val audio: AudioData,
    val image: SimpleImage?,
    val text: String?,
)
