/*
 * Reports memory content as broken unless the item count equals pairs, pairs is 4, 6 or 8, and
 * each item has what its layout needs.
 */
package de.dortevo.university.consumerkit.slide.game.memory

import de.dortevo.university.consumerkit.validation.ContentValidation

class MemoryGameContentValidation(private val content: MemoryGameContent) : ContentValidation {
    override fun isValidationBroken(): Boolean {
        val pairs = content.gameProperties.numberOfPairs
        val type = content.gameProperties.layoutType
        val items = content.items

        return when {
            // For example, 6 pairs and 6 items under IMAGE_TO_IMAGE are broken if any image is
            // null, and unknown layouts are always broken.
            items.size == pairs && (pairs == 4 || pairs == 6 || pairs == 8) -> when (type) {
                "TEXT_TO_TEXT" -> items.any { it.text.isNullOrBlank() }
                "TEXT_TO_IMAGE" -> items.any { it.image == null } || items.any { it.text.isNullOrBlank() }
                "IMAGE_TO_IMAGE" -> items.any { it.image == null }
                else -> true
            }

            else -> true
        }
    }
}
