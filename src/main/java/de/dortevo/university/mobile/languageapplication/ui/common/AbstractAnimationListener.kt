package de.dortevo.university.mobile.languageapplication.ui.common

import android.view.animation.Animation

/**
 * An Animation.AnimationListener that does nothing; subclasses override only what they need.
 */
open class AbstractAnimationListener : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {}

    override fun onAnimationEnd(animation: Animation?) {}

    override fun onAnimationRepeat(animation: Animation?) {}
}
