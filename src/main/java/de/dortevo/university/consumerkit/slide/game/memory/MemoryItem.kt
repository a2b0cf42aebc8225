package de.dortevo.university.consumerkit.slide.game.memory

import de.dortevo.university.consumerkit.slide.common.SimpleImage
import de.dortevo.university.consumerkit.slide.common.audio.AudioData

/**
 * A memory card; two cards with the same id make a pair.
 */
data class MemoryItem(
    val id: Long,
    val audio: AudioData?,
    val image: SimpleImage? = null,
    val text: String? = null,
)
