/*
 * Stores the bingo grid size, layout type and shuffle flag, with constants for the accepted sizes
 * and layouts.
 */
package de.dortevo.university.consumerkit.slide.game.bingo

data class BingoProperties(
    val itemCount: Int,
    val layoutType: String,
    val shuffle: Boolean,
) {
    companion object {
        const val ITEMS_25 = 25
        const val ITEMS_16 = 16
        const val TEXT = "TEXT"
        const val IMAGE = "IMAGE"
    }
}
