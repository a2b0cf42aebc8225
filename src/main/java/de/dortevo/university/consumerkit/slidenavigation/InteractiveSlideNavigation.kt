/*
 * Drives the navigation controls for interactive slides, which have an answer-check step. It
 * inflates its controls into the slide's parent, positions the slide with a ConstraintSet that
 * differs between tablet and phone, and forwards clicks to a NavigationController.Interactive
 * callback. Button state comes from answerState together with the index and repeat flag stored by
 * selectSlide. Every change to these goes through updateController, which maps them to visibility
 * and enabled state. onHideNavigation stretches the slide over the whole parent and hides every
 * control, and onShowNavigation restores the layout and recomputes the buttons from the stored
 * state.
 */
package de.dortevo.university.consumerkit.slidenavigation

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.IntDef
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group

import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.slide.common.SlideDebugData
import de.dortevo.university.consumerkit.slidenavigation.model.InteractiveNavigationData
import de.dortevo.university.consumerkit.util.alertView
import de.dortevo.university.consumerkit.util.prettyPrint

class InteractiveSlideNavigation(
    private val slideLayout: ConstraintLayout,
    private val interactiveNavigation: NavigationController.Interactive,
    private val mergedListSize: Int
) : NavigationController<InteractiveNavigationData> {

    /**
     * Restricts annotated Ints to the four companion constants. With SOURCE retention this is a
     * lint check only, so other values can still arrive at runtime, where updateController's else
     * branch leaves the check and next buttons unchanged.
     */
    @IntDef(
        STATE_ANSWER_CHECK_DISABLED,
        STATE_ANSWER_CHECK_ENABLED,
        STATE_ANSWER_CHECK_DONE,
        STATE_NEXT_SLIDE
    )
    @kotlin.annotation.Retention(AnnotationRetention.SOURCE)
    annotation class AnswerCheckStates

    /**
     * Set in selectSlide and read by updateController to show or hide the reset button.
     */
    private var hasRepeatButton = false
    private var selectedIndex = 0
    private var slideDebugData: SlideDebugData? = null
    private val context = slideLayout.context
    /**
     * The cast requires the slide to be a direct child of a ConstraintLayout; the controls are
     * inflated into it and all constraint changes are applied to it.
     */
    private val consumerLayout = slideLayout.parent as ConstraintLayout
    private val isTablet = slideLayout.context.resources.getBoolean(R.bool.consumer_kit_is_tablet)

    /**
     * Starts as DISABLED and is replaced by selectSlide or updateCheckAnswerState.
     */
    @AnswerCheckStates
    private var answerState = STATE_ANSWER_CHECK_DISABLED

    private val closeButton: ImageView
    private val beforeButton: ImageView
    private val nextButton: ImageView
    private val checkAnswerButton: ImageView
    private val resetSlideButton: ImageView
    private val progressTextView: TextView
    private val controllerDivider: View
    private val debugButtons: Group

    init {
        // Attaches the inflated controls to consumerLayout, so the lookups below must come after
        // this call.
        ConstraintLayout.inflate(
            consumerLayout.context,
            R.layout.consumer_kit_layout_interactive_navigation,
            consumerLayout
        )

        closeButton = consumerLayout.findViewById(R.id.closeButton)
        beforeButton = consumerLayout.findViewById(R.id.beforeButton)
        nextButton = consumerLayout.findViewById(R.id.nextButton)
        checkAnswerButton = consumerLayout.findViewById(R.id.checkAnswerButton)
        resetSlideButton = consumerLayout.findViewById(R.id.resetSlideButton)

        progressTextView = consumerLayout.findViewById(R.id.progressTextView)
        controllerDivider = consumerLayout.findViewById(R.id.controllerDivider)
        debugButtons = consumerLayout.findViewById(R.id.debugButtons)

        debugButtons.visibility = View.GONE

        // Needs controllerDivider, which is looked up above; both branches connect the slide to
        // it.
        setNavigationConstraints()
        initListeners()
    }

    override fun selectSlide(navigationData: InteractiveNavigationData) {
        hasRepeatButton = navigationData.hasRepeatButton
        selectedIndex = navigationData.selectedIndex
        slideDebugData = navigationData.slideDebugData
        // For example, isShowAnswerSlide = true gives DISABLED, so updateController shows a
        // dimmed, non-clickable check button and hides next; false gives NEXT_SLIDE, which hides
        // the check button and shows next.
        answerState = if (navigationData.isShowAnswerSlide) {
            STATE_ANSWER_CHECK_DISABLED
        } else {
            STATE_NEXT_SLIDE
        }

        updateController()
    }

    /**
     * Undoes onHideNavigation: shows the divider and progress again, reapplies the constraints
     * and recomputes button visibility from the stored state.
     */
    override fun onShowNavigation() {
        debugButtons.visibility = View.GONE
        controllerDivider.visibility = View.VISIBLE
        progressTextView.visibility = View.VISIBLE
        setNavigationConstraints()
        updateController()
    }

    /**
     * The slide fills the parent with zero margins and all controls are hidden.
     */
    override fun onHideNavigation() {
        val constraintSet = ConstraintSet()
        constraintSet.clone(consumerLayout)
        // Each edge gets an explicit 0 margin, which replaces the tablet top space that
        // setNavigationConstraints sets.
        constraintSet.connect(
            slideLayout.id,
            ConstraintSet.TOP,
            ConstraintSet.PARENT_ID,
            ConstraintSet.TOP,
            0
        )
        constraintSet.connect(
            slideLayout.id,
            ConstraintSet.BOTTOM,
            ConstraintSet.PARENT_ID,
            ConstraintSet.BOTTOM,
            0
        )
        constraintSet.connect(
            slideLayout.id,
            ConstraintSet.START,
            ConstraintSet.PARENT_ID,
            ConstraintSet.START,
            0
        )
        constraintSet.connect(
            slideLayout.id,
            ConstraintSet.END,
            ConstraintSet.PARENT_ID,
            ConstraintSet.END,
            0
        )

        constraintSet.applyTo(consumerLayout)

        // Hidden with GONE, so none of them take space; onShowNavigation shows the divider and
        // progress text again, and updateController restores the buttons.
        debugButtons.visibility = View.GONE
        controllerDivider.visibility = View.GONE
        nextButton.visibility = View.GONE
        checkAnswerButton.visibility = View.GONE
        resetSlideButton.visibility = View.GONE
        closeButton.visibility = View.GONE
        beforeButton.visibility = View.GONE
        progressTextView.visibility = View.GONE
    }

    /**
     * Replaces answerState and refreshes the buttons at once; the check button's click handler
     * also uses this to move to DONE.
     */
    fun updateCheckAnswerState(@AnswerCheckStates newState: Int) {
        answerState = newState
        updateController()
    }

    private fun setNavigationConstraints() {
        val constraintSet = ConstraintSet()
        constraintSet.clone(consumerLayout)

        // On tablets the slide spans the full width, with its top offset by a dimension margin and
        // its bottom at the divider's top; on phones it spans the full height and its end edge
        // stops at the divider's start.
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
                controllerDivider.id,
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
            constraintSet.connect(
                slideLayout.id,
                ConstraintSet.END,
                controllerDivider.id,
                ConstraintSet.START
            )
        }

        constraintSet.applyTo(consumerLayout)
    }

    private fun initListeners() {
        closeButton.setOnClickListener {
            interactiveNavigation.close()
        }
        beforeButton.setOnClickListener {
            interactiveNavigation.showPreviousSlide()
        }
        nextButton.setOnClickListener {
            interactiveNavigation.showNextSlide()
        }
        checkAnswerButton.setOnClickListener {
            // The state moves to DONE before showResults is called, so the check button is already
            // hidden and next is shown when the results appear.
            updateCheckAnswerState(STATE_ANSWER_CHECK_DONE)
            interactiveNavigation.showResults()
        }
        resetSlideButton.setOnClickListener {
            // The flag is taken from answerState at click time: after a check press it is DONE, so
            // the flag is true; on a NEXT_SLIDE or not-yet-checked slide it is false.
            interactiveNavigation.repeat(isResultShown = answerState == STATE_ANSWER_CHECK_DONE)
        }
    }

    private fun showSlideDebugData(view: View) {
        slideDebugData?.let {
            progressTextView.alertView(it.prettyPrint())
        }
    }

    private fun updateController() {
        // Close is always shown here. Before uses INVISIBLE rather than GONE on the first slide,
        // so it keeps its space and the row does not shift.
        resetSlideButton.visibility = if (hasRepeatButton) View.VISIBLE else View.GONE
        closeButton.visibility = View.VISIBLE
        beforeButton.visibility = if (selectedIndex > 0) View.VISIBLE else View.INVISIBLE
        // One-based position over the total, for example selectedIndex 0 with mergedListSize 12
        // gives "1/12".
        progressTextView.text = "${selectedIndex + 1}/$mergedListSize"

        // Exactly one of the check and next buttons is shown for each known state, and DONE and
        // NEXT_SLIDE display the same way.
        when (answerState) {
            STATE_ANSWER_CHECK_DISABLED -> {
                checkAnswerButton.visibility = View.VISIBLE
                checkAnswerButton.isEnabled = false
                // The disabled button is dimmed to half opacity, and the ENABLED branch sets it
                // back to full opacity.
                checkAnswerButton.alpha = 0.5f
                nextButton.visibility = View.GONE
            }
            STATE_ANSWER_CHECK_ENABLED -> {
                checkAnswerButton.visibility = View.VISIBLE
                checkAnswerButton.isEnabled = true
                checkAnswerButton.alpha = 1f
                nextButton.visibility = View.GONE
            }
            STATE_ANSWER_CHECK_DONE,
            STATE_NEXT_SLIDE -> {
                checkAnswerButton.visibility = View.GONE
                nextButton.visibility = View.VISIBLE
            }
            else -> {
            }
        }
    }

    companion object {
        /**
         * The distinct values one to four are the only ones the AnswerCheckStates annotation
         * accepts.
         */
        const val STATE_ANSWER_CHECK_DISABLED = 1
        const val STATE_ANSWER_CHECK_ENABLED = 2
        const val STATE_ANSWER_CHECK_DONE = 3
        const val STATE_NEXT_SLIDE = 4
    }
}
