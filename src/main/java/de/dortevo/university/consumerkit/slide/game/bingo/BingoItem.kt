package de.dortevo.university.consumerkit.slide.game.bingo

import de.dortevo.university.consumerkit.slide.common.SimpleImage
import de.dortevo.university.consumerkit.slide.common.audio.AudioData

/**
 * A bingo cell: the audio that calls it and the image or text shown in the grid.
 */
data class BingoItem(
    val id: Long,
    val audio: AudioData,
    val image: SimpleImage?,
    val text: String?,
)
