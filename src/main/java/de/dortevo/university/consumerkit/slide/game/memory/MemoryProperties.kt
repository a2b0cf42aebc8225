package de.dortevo.university.consumerkit.slide.game.memory

/**
 * layoutType: TEXT_TO_TEXT, TEXT_TO_IMAGE or IMAGE_TO_IMAGE; showPreview shows all cards briefly
 * first.
 */
data class MemoryProperties(
    val numberOfPairs: Int,
    val layoutType: String,
    val showPreview: Boolean,
)
