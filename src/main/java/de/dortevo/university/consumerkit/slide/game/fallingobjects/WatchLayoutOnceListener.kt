/*
 * Waits for the view's first global layout, then builds the holder's grid from it and starts a
 * game round.
 */
package de.dortevo.university.consumerkit.slide.game.fallingobjects

import android.view.View
import android.view.ViewTreeObserver

internal class WatchLayoutOnceListener(
    private val view: View,
    private val holder: FallingObjectsViewHolder
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Unregistering first means later layout passes never rebuild the grid or restart rounds.
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        holder.fallingObjectHelper.createGrid(view)
        holder.apply {
            setGameRounds(content)
            startGameRound()
        }
    }
}
