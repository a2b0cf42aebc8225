/*
 * Stretches a slide's container to full height when built, by tying its top and bottom to its
 * parent's edges; the navigation callbacks have empty bodies.
 */
package de.dortevo.university.consumerkit.slidenavigation

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import de.dortevo.university.consumerkit.slidenavigation.model.NavigationData

class SelfSlideNavigation(
    containerView: ConstraintLayout,
    private val selfNavigationListener: NavigationController.SelfNavigation,
    private val slideCount: Int,
) : NavigationController<NavigationData> {

    init {
        setNavigationConstraints(containerView)
    }

    private fun setNavigationConstraints(slideLayout: ConstraintLayout) {
        // The container's parent must be a ConstraintLayout, or this cast throws
        // ClassCastException.
        val layout = slideLayout.parent as ConstraintLayout

        val mConstraintSet = ConstraintSet()
        // Cloning keeps the parent's current constraints, so only the two edges connected below
        // change.
        mConstraintSet.clone(layout)

        mConstraintSet.connect(
            slideLayout.id,
            ConstraintSet.TOP,
            ConstraintSet.PARENT_ID,
            ConstraintSet.TOP
        )
        mConstraintSet.connect(
            slideLayout.id,
            ConstraintSet.BOTTOM,
            ConstraintSet.PARENT_ID,
            ConstraintSet.BOTTOM
        )
        // Until applyTo runs, the edited set has no effect on the layout.
        mConstraintSet.applyTo(layout)
    }

    override fun onHideNavigation() {
    }

    override fun onShowNavigation() {
    }

    override fun selectSlide(navigationData: NavigationData) {
    }
}
