package de.dortevo.university.consumerkit.slide.dragdrop.matchshapes

import de.dortevo.university.consumerkit.slide.common.SimpleImage

/**
 * Data class representing an image and the shape it is matched with.
 *
 * @property image image source
 * @property shape shape of the pair
 * @property text Optional text of the pair
 */
data class ShapePair(
    val image: SimpleImage,
    val shape: SimpleImage,
    val text: String?
)
