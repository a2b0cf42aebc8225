package de.dortevo.university.consumerkit.slide.game.bingo

import de.dortevo.university.consumerkit.validation.ContentValidation

class BingoGameContentValidation(private val content: BingoGameContent) : ContentValidation {

    /**
     * Returns true when the content can't be used: item count differs from itemCount, itemCount is
     * neither 16 nor 25, or a TEXT item has blank text or an IMAGE item has no image.
     */
    override fun isValidationBroken(): Boolean {
        val numberItems = content.gameProperties.itemCount
        val gameLayout = content.gameProperties.layoutType

        if (content.items.size != numberItems) return true
        if (numberItems != BingoProperties.ITEMS_16 && numberItems != BingoProperties.ITEMS_25) return true

        // The match is exact, so any other layoutType, including lowercase, is broken.
        when (gameLayout) {
            BingoProperties.TEXT -> {
                content.items.forEach { item ->
                    // make sure the item has a valid item and text.
                    if (item.text.isNullOrBlank()) return true
                }
            }
            BingoProperties.IMAGE -> {
                content.items.forEach { item ->
                    // make sure the item has a valid item and image.
                    if (item.image == null) return true
                }
            }
            else -> return true
        }
        // if we have come this far, Everything is fine
        return false
    }
}
