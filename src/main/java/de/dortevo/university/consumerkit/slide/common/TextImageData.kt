package de.dortevo.university.consumerkit.slide.common

/**
 * An image with the text that belongs to it.
 */
data class TextImageData(
    val id: Long,
    val image: SimpleImage,
    val text: String,
)
