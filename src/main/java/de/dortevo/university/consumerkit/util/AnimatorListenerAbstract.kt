package de.dortevo.university.consumerkit.util

import android.animation.Animator

/**
 * Animator listener with empty callbacks, so subclasses override only the events they need.
 */
open class AnimatorListenerAbstract : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {}
    override fun onAnimationEnd(animation: Animator) {}
    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
}
