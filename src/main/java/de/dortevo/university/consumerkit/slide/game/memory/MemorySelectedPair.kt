package de.dortevo.university.consumerkit.slide.game.memory

import android.widget.ViewFlipper

/**
 * The one or two cards turned over; the cards' tags hold their item ids.
 */
class MemorySelectedPair {
    var firstItemView: ViewFlipper? = null
    var secondItemView: ViewFlipper? = null

    fun isPairCompleted(): Boolean = firstItemView != null && secondItemView != null

    fun isPairAMatch(): Boolean = isPairCompleted() && firstItemView?.tag == secondItemView?.tag

    fun reset() {
        firstItemView = null
        secondItemView = null
    }
}
