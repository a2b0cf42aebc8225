/*
 * Builds the navigation controls for flash-card slides by inflating a layout into the slide's
 * parent ConstraintLayout and reconnecting the slide's edges with a ConstraintSet, which differs
 * between tablet and phone. The phone-only views are looked up only when the tablet flag is false
 * and stay null otherwise. The flash-card button group starts hidden. It becomes visible only
 * through showController, and each of its two buttons hides it again before forwarding to the
 * listener. The construction order matters: inflate first, then the lookups, then the constraints,
 * which read the divider on phones.
 */
package de.dortevo.university.consumerkit.slidenavigation

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group

import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.slidenavigation.model.FlashCardNavigationData

class FlashCardNavigation(
    private val slideLayout: ConstraintLayout,
    private val listener: NavigationController.FlashCard,
    private val mergedListSize: Int
) : NavigationController<FlashCardNavigationData> {
    /**
     * Overwritten by selectSlide from the incoming navigation data.
     */
    private var selectedIndex = 0
    private val context = slideLayout.context
    /**
     * The cast requires the slide to be a direct child of a ConstraintLayout, otherwise
     * construction throws ClassCastException; the controls are inflated into this parent and the
     * constraints are applied to it.
     */
    private val consumerLayout = slideLayout.parent as ConstraintLayout
    /**
     * Read once at construction; every tablet/phone branch in this class uses this value.
     */
    private val isTablet = context.resources.getBoolean(R.bool.consumer_kit_is_tablet)

    private val closeButton: ImageView
    private var repeatCardButton: ImageView
    private var nextCardButton: ImageView

    private var flashCardButtons: Group
    /**
     * Stays null on tablets because these views are looked up only in the phone branch of init.
     */
    private var beforeButton: ImageView? = null

    private var progressTextView: TextView? = null
    private var controllerDivider: View? = null
    private var debugButtons: Group? = null

    init {
        // Passing consumerLayout as root attaches the inflated views to it, which is why the
        // findViewById calls below search consumerLayout rather than slideLayout.
        ConstraintLayout.inflate(
            consumerLayout.context,
            R.layout.consumer_kit_layout_flash_card_navigation,
            consumerLayout
        )

        closeButton = consumerLayout.findViewById(R.id.closeButton)
        repeatCardButton = consumerLayout.findViewById(R.id.repeatCardButton)
        nextCardButton = consumerLayout.findViewById(R.id.nextCardButton)

        flashCardButtons = consumerLayout.findViewById(R.id.flashCardButtons)

        if (!isTablet) {
            beforeButton = consumerLayout.findViewById(R.id.beforeButton)

            progressTextView = consumerLayout.findViewById(R.id.progressTextView)

            controllerDivider = consumerLayout.findViewById(R.id.controllerDivider)
            debugButtons = consumerLayout.findViewById(R.id.debugButtons)
        }

        // On tablets debugButtons is null, so this is a no-op there.
        debugButtons?.visibility = View.GONE
        updateFlashCardButtonVisibility(isVisible = false)

        // On phones this reads controllerDivider, so it must run after the lookups above.
        setNavigationConstraints()
        initListeners()
    }

    override fun selectSlide(navigationData: FlashCardNavigationData) {
        selectedIndex = navigationData.selectedIndex
        updateController()
    }

    /**
     * Clicking repeat or next hides the group again, so the group is visible only between a
     * showController call and the next of those clicks.
     */
    fun showController() = updateFlashCardButtonVisibility(isVisible = true)

    private fun updateController() {
    }

    private fun initListeners() {
        closeButton.setOnClickListener {
            listener.close()
        }

        // Hides the buttons, then calls addBackToStack before showNextSlide, in that order.
        repeatCardButton.setOnClickListener {
            updateFlashCardButtonVisibility(isVisible = false)

            listener.addBackToStack()
            listener.showNextSlide()
        }

        nextCardButton.setOnClickListener {
            updateFlashCardButtonVisibility(isVisible = false)
            listener.showNextSlide()
        }

        // On tablets beforeButton is null, so no listener is attached.
        beforeButton?.setOnClickListener {
            listener.showPreviousSlide()
        }
    }

    /**
     * clone copies the current constraints of every child of consumerLayout, and only the slide's
     * four edges are reconnected, so the inflated controls keep their own constraints when applyTo
     * writes the set back.
     */
    private fun setNavigationConstraints() {
        val constraintSet = ConstraintSet()
        constraintSet.clone(consumerLayout)

        // On tablets the slide spans the full width, with its top offset by a dimension margin and
        // its bottom at the top of buttonsGuide; on phones it spans the full height and its end
        // edge stops at the divider's start.
        if (isTablet) {
            constraintSet.connect(
                slideLayout.id,
                ConstraintSet.TOP,
                ConstraintSet.PARENT_ID,
                ConstraintSet.TOP,
                context.resources.getDimensionPixelSize(R.dimen.consumer_kit_tablet_top_space)
            )
            constraintSet.connect(
                slideLayout.id,
                ConstraintSet.BOTTOM,
                R.id.buttonsGuide,
                ConstraintSet.TOP,
            )
            constraintSet.connect(
                slideLayout.id,
                ConstraintSet.START,
                ConstraintSet.PARENT_ID,
                ConstraintSet.START
            )
            constraintSet.connect(
                slideLayout.id,
                ConstraintSet.END,
                ConstraintSet.PARENT_ID,
                ConstraintSet.END
            )
        } else {
            constraintSet.connect(
                slideLayout.id,
                ConstraintSet.TOP,
                ConstraintSet.PARENT_ID,
                ConstraintSet.TOP
            )
            constraintSet.connect(
                slideLayout.id,
                ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM
            )
            constraintSet.connect(
                slideLayout.id,
                ConstraintSet.START,
                ConstraintSet.PARENT_ID,
                ConstraintSet.START
            )
            constraintSet.connect(slideLayout.id, ConstraintSet.END, controllerDivider!!.id, ConstraintSet.START)
        }

        constraintSet.applyTo(consumerLayout)
    }

    private fun updateFlashCardButtonVisibility(isVisible: Boolean) {
        // GONE rather than INVISIBLE, so the hidden group takes no layout space.
        flashCardButtons.visibility = if (isVisible) View.VISIBLE else View.GONE
    }
}
