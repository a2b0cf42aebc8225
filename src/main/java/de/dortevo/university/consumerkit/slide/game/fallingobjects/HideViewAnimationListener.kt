package de.dortevo.university.consumerkit.slide.game.fallingobjects

import android.animation.Animator
import android.view.View
import android.view.ViewGroup

import de.dortevo.university.consumerkit.util.AnimatorListenerAbstract

/**
 * If remove from parent is true then we are removing the view from the UI
 * View will no longer be visible
 */
class HideViewAnimationListener(
    private val removeFromParent: Boolean,
    private val view: View,
    private val holder: FallingObjectsViewHolder

) : AnimatorListenerAbstract() {

    override fun onAnimationCancel(animation: Animator) {
        // Clearing listeners here keeps onAnimationEnd from reaching this listener after a cancel,
        // so a cancelled view is not removed.
        animation.removeAllListeners()
    }

    override fun onAnimationEnd(animation: Animator) {
        animation.removeAllListeners()

        if (removeFromParent) {

            (view.parent as ViewGroup)
                .removeView(view)

            // The map is keyed by view id, so animating views need distinct ids.
            holder.mapOfViewsAnimating.remove(view.id)
        }
    }
}
