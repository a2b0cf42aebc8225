package de.dortevo.university.consumerkit.slide.game.bingo

import android.widget.FrameLayout

/**
 * A grid cell and its item; isBingo is set once the cell was hit.
 */
data class BingoViewItem(
    val frameLayout: FrameLayout,
    val bingoItem: BingoItem,
    var isBingo: Boolean,
)
