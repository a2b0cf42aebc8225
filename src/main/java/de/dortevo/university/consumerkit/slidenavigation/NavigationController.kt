/*
 * Defines the contract between a slide-type navigation controller and its host. Each controller is
 * typed by its NavigationData subtype and must implement only selectSlide, because the lifecycle
 * hooks default to no-ops. The nested interfaces are the callbacks a controller invokes on user
 * actions, with a different set for each slide type.
 */
package de.dortevo.university.consumerkit.slidenavigation

import de.dortevo.university.consumerkit.slidenavigation.model.NavigationData

interface NavigationController<T : NavigationData> {
    fun selectSlide(navigationData: T)

    fun onShowNavigation() {}
    fun onHideNavigation() {}
    fun onSlideShowFinish() {}
    fun onDestroy() {}

    interface Presentation {
        fun close()
        fun repeat()
        fun showPreviousSlide()
        fun showNextSlide()
    }

    interface Interactive {
        fun close()
        fun repeat(isResultShown: Boolean)
        fun showPreviousSlide()
        fun showNextSlide()
        fun showResults()
    }

    interface Quiz {
        fun close()
        fun showPreviousSlide()
        fun onTimeOut()
    }

    interface SelfNavigation {
        fun close()
        fun showPreviousSlide()
    }

    interface FlashCard {
        fun close()
        fun showPreviousSlide()
        fun showNextSlide()
        fun addBackToStack()
    }
}
