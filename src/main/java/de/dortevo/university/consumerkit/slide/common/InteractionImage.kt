package de.dortevo.university.consumerkit.slide.common

/**
 * An image the user can pick; isSelected marks the images that make up the right answer.
 */
data class InteractionImage(
    val id: Long,
    val image: SimpleImage,
    val isSelected: Boolean,
)
