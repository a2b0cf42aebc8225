package de.dortevo.university.mobile.languageapplication.ui.main

import android.view.View
import android.view.animation.Animation
import de.dortevo.university.mobile.languageapplication.ui.common.AbstractAnimationListener

/**
 * Holds the view at the given translation once the animation ends by
 * 1. Setting the end translation
 * 2. Clearing the last drawn animation state
 */
class ButtonTranslationAnimationListener(
    private val view: View,
    private val onEndX: Float,
    private val onEndY: Float
) : AbstractAnimationListener() {
    /**
     * Called when an animation ends.
     *
     * @param animation The animation that ended.
     */
    override fun onAnimationEnd(animation: Animation?) {
        // The translation is set before clearAnimation so that the view keeps its end position
        // when the animation state is cleared.
        view.translationX = onEndX
        view.translationY = onEndY
        view.clearAnimation()
    }
}
