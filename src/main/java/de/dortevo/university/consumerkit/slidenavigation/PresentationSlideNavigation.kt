/*
 * Builds a presentation bar inside the slide's parent and forwards its button clicks to
 * NavigationController.Presentation. The constructor inflates the bar, looks up its views and pins
 * the slide's end to the divider. selectSlide stores the previous and repeat flags and writes the
 * progress text. onHideNavigation hides the controls and stretches the slide to the parent's end.
 * onShowNavigation reverses this and reapplies the flags from the last selectSlide.
 */
package de.dortevo.university.consumerkit.slidenavigation

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.slidenavigation.model.PresentationNavigationData

/**
 * Navigation bar for presentations: close, previous, next and, when the slide has something to
 * replay, repeat. The slide sits beside the bar, as with InteractiveSlideNavigation on phones.
 */
class PresentationSlideNavigation(
    private val slideLayout: ConstraintLayout,
    private val presentationNavigation: NavigationController.Presentation,
    private val mergedListSize: Int
) : NavigationController<PresentationNavigationData> {

    /**
     * The cast throws if slideLayout is not yet attached to a ConstraintLayout parent.
     */
    private val consumerLayout = slideLayout.parent as ConstraintLayout
    /**
     * Kept so onShowNavigation can restore the buttons after onHideNavigation set them GONE.
     */
    private var isRepeatEnabled = false
    private var isBeforeEnabled = false

    private val closeButton: ImageView
    private val beforeButton: ImageView
    private val nextButton: ImageView
    private val repeatButton: ImageView
    private val progressTextView: TextView
    private val controllerDivider: View

    init {
        // Passing the parent as root attaches the bar's views to consumerLayout, so the lookups
        // below search it.
        ConstraintLayout.inflate(
            consumerLayout.context,
            R.layout.consumer_kit_layout_presentation_navigation,
            consumerLayout
        )

        closeButton = consumerLayout.findViewById(R.id.closeButton)
        beforeButton = consumerLayout.findViewById(R.id.beforeButton)
        nextButton = consumerLayout.findViewById(R.id.nextButton)
        repeatButton = consumerLayout.findViewById(R.id.resetSlideButton)
        progressTextView = consumerLayout.findViewById(R.id.progressTextView)
        controllerDivider = consumerLayout.findViewById(R.id.controllerDivider)

        // The bar starts out visible, so the slide ends at the divider.
        setNavigationConstraints(controllerDivider.id)

        closeButton.setOnClickListener { presentationNavigation.close() }
        beforeButton.setOnClickListener { presentationNavigation.showPreviousSlide() }
        nextButton.setOnClickListener { presentationNavigation.showNextSlide() }
        repeatButton.setOnClickListener { presentationNavigation.repeat() }
    }

    override fun selectSlide(navigationData: PresentationNavigationData) {
        isRepeatEnabled = navigationData.isRepeatEnabled
        // Index 0 has no previous slide; INVISIBLE keeps the button's space in the bar, while
        // repeat uses GONE and frees it.
        isBeforeEnabled = navigationData.selectedIndex > 0
        beforeButton.visibility = if (isBeforeEnabled) View.VISIBLE else View.INVISIBLE
        repeatButton.visibility = if (isRepeatEnabled) View.VISIBLE else View.GONE
        // Shown 1-based; for example selectedIndex 2 of 10 slides gives "3/10".
        progressTextView.text = "${navigationData.selectedIndex + 1}/$mergedListSize"
    }

    override fun onShowNavigation() {
        setControlsVisibility(View.VISIBLE)
        beforeButton.visibility = if (isBeforeEnabled) View.VISIBLE else View.INVISIBLE
        repeatButton.visibility = if (isRepeatEnabled) View.VISIBLE else View.GONE
        setNavigationConstraints(controllerDivider.id)
    }

    override fun onHideNavigation() {
        setControlsVisibility(View.GONE)
        beforeButton.visibility = View.GONE
        repeatButton.visibility = View.GONE
        setNavigationConstraints(ConstraintSet.PARENT_ID)
    }

    private fun setControlsVisibility(visibility: Int) {
        closeButton.visibility = visibility
        nextButton.visibility = visibility
        progressTextView.visibility = visibility
        controllerDivider.visibility = visibility
    }

    /**
     * The slide fills the parent up to endId: the divider while the bar shows, the parent's end
     * in full screen.
     */
    private fun setNavigationConstraints(endId: Int) {
        // Cloning keeps the bar's own constraints; only the slide's four sides are replaced.
        ConstraintSet().apply {
            clone(consumerLayout)
            connect(slideLayout.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            connect(slideLayout.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            connect(slideLayout.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(
                slideLayout.id,
                ConstraintSet.END,
                endId,
                if (endId == ConstraintSet.PARENT_ID) ConstraintSet.END else ConstraintSet.START
            )
            applyTo(consumerLayout)
        }
    }
}
