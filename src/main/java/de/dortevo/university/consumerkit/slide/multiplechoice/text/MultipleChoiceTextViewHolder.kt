/*
 * Shows a multiple choice slide with text alternatives laid out side by side and turns the user's
 * checked buttons into an answer. The init block inflates the base layout and finds the title,
 * then bindSlide shuffles the alternatives, inflates one scroll view with a compound button per
 * alternative, and wires their constraints and listeners. viewList holds those pairs once binding
 * ends and is the shared state that getAnswer, showAnswerResults and setCheckedRadioButton read.
 * Each scroll view's tag carries its alternative id, which is how checked buttons map back to
 * content.
 */
package de.dortevo.university.consumerkit.slide.multiplechoice.text

import android.view.Gravity
import android.view.View
import android.view.View.inflate
import android.widget.CompoundButton
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.consumer.ShowAnswerSlideActions
import de.dortevo.university.consumerkit.slide.InteractiveSlideHelper
import de.dortevo.university.consumerkit.slide.ShowAnswerSlide
import de.dortevo.university.consumerkit.slide.common.measureViewMaxHeight
import de.dortevo.university.consumerkit.slide.common.setColumnViewMargin
import de.dortevo.university.consumerkit.util.Text
import de.dortevo.university.consumerkit.validation.ContainsItemsValidation
import java.util.Date
import kotlin.Pair

class MultipleChoiceTextViewHolder(private val parentLayout: ConstraintLayout, override val content: MultipleChoiceTextContent) : BaseViewHolder<MultipleChoiceTextContent, List<Long>>,
    ShowAnswerSlide {

    private val resources = parentLayout.context.resources
    private val context = parentLayout.context
    /**
     * Stays empty until bindSlide finishes, so getAnswer called earlier reports no user choices.
     */
    private var viewList: List<Pair<ScrollView, CompoundButton>> = emptyList()

    private val titleTextView: TextView

    init {
        inflate(context, R.layout.consumer_kit_multiple_choice_text_landscape, parentLayout)
        titleTextView = parentLayout.findViewById(R.id.titleTextView)
    }

    override val interactiveSlideHelper = InteractiveSlideHelper()

    override fun getAnswer(): Answer<List<Long>> {
        val correctAnswerIds = content.alternatives.filter { alternative -> alternative.isSelected }.map { it.id }
        // The alternative id is read from the scroll view tag set in bindSlide, not from the
        // button, because the button and scroll view are paired only through this list.
        val userAnswerIds = viewList.filter { it.second.isChecked }.map { it.first.tag as Long }
        return Answer(
            content.slideId,
            userAnswerIds,
            Date(),
            ContainsItemsValidation(correctAnswerIds, userAnswerIds).isAnswerValid()
        )
    }

    override fun showAnswerResults() =
        viewList.forEach { (scrollView, compoundButton) ->
            val alternativeId = scrollView.tag as Long
            val isChecked = compoundButton.isChecked
            // The isSelected flag on the content alternative marks the expected choice; an id
            // missing from content counts as not correct.
            val isCorrect = content.alternatives.findLast { it.id == alternativeId }?.isSelected ?: false
            interactiveSlideHelper.addResultImageViewToView(compoundButton, isCorrect, isChecked)

            // Listeners are removed per item so the shown results can no longer be changed by taps
            // or focus.
            removeViewListeners(scrollView, compoundButton)
        }

    override fun setSlideActionsListener(actions: ShowAnswerSlideActions) {
        interactiveSlideHelper.checkAnswerStateListener = actions.checkAnswerStateListener
    }

    override fun isContentValidationBroken(): Boolean =
        MultipleChoiceTextContentValidator(content).isValidationBroken()

    override fun bindSlide() {
        content.title.run {
            // Both null and empty titles hide the view with GONE, so it takes no space above the
            // alternatives.
            if (isNullOrEmpty()) {
                titleTextView.visibility = View.GONE
            } else {
                Text.setText(content.title, titleTextView)
                titleTextView.visibility = View.VISIBLE
            }
        }

        // The display order is shuffled, but answers stay tied to ids through the tags, so the
        // order does not affect validation.
        val alternatives = content.alternatives.shuffled()

        val scrollViewToCompoundButtons = mutableListOf<Pair<ScrollView, CompoundButton>>()
        val container = IntArray(alternatives.size)
        // Exactly one expected alternative gives radio buttons; zero or two and more give
        // checkboxes, e.g. two selected alternatives produce checkboxes.
        val isOnlyOneChoice = content.alternatives.count { it.isSelected } == 1
        val compoundButtonLayout = when {
            isOnlyOneChoice -> R.layout.consumer_kit_layout_multiple_choice_text_radiobutton
            else -> R.layout.consumer_kit_layout_multiple_choice_text_checkbox
        }

        // handling layout positioning
        val constraintSet = ConstraintSet()
        // The set is cloned before the alternatives are inflated; their constraints are added to
        // it below and only take effect at applyTo.
        constraintSet.clone(parentLayout)

        alternatives.forEachIndexed { position, alternative ->
            val compoundButtonView = inflate(context, compoundButtonLayout, parentLayout)
            val scrollView: ScrollView = compoundButtonView.findViewById(R.id.scrollView)
            val textView: TextView = compoundButtonView.findViewById(R.id.compoundButtonTextView)
            val compoundButton: CompoundButton = compoundButtonView.findViewById(R.id.compoundButton)

            // Fresh ids are needed because every inflated item shares the same layout ids, and the
            // constraint set and setCheckedRadioButton both rely on unique ids.
            scrollView.id = View.generateViewId()
            textView.id = View.generateViewId()
            compoundButton.id = View.generateViewId()

            Text.setText(alternative.text, textView)
            Text.fixTextHeight(textView)

            scrollView.tag = alternative.id

            // Posted so lineCount is read after layout; before that it is not yet known.
            textView.post {
                if (textView.lineCount > 1) {
                    textView.gravity = Gravity.START
                } else {
                    textView.gravity = Gravity.CENTER
                }
            }

            container[position] = scrollView.id

            constraintSet.constrainWidth(compoundButton.id, ConstraintSet.WRAP_CONTENT)
            constraintSet.constrainHeight(compoundButton.id, ConstraintSet.WRAP_CONTENT)
            // A height of 0 lets the scroll view stretch between its top and bottom constraints;
            // its width is spread by the chain created below.
            constraintSet.constrainHeight(scrollView.id, 0)
            constraintSet.constrainDefaultWidth(scrollView.id, 0)

            constraintSet.connect(compoundButton.id, ConstraintSet.START, scrollView.id, ConstraintSet.START)
            constraintSet.connect(compoundButton.id, ConstraintSet.END, scrollView.id, ConstraintSet.END)

            // The button sits under its scroll view, centered by the start and end links above.
            constraintSet.connect(
                compoundButton.id,
                ConstraintSet.TOP,
                scrollView.id,
                ConstraintSet.BOTTOM,
                resources.getDimensionPixelSize(R.dimen.consumer_kit_radio_button_margin_top)
            )

            if (position > 0) {
                val previousItem = scrollViewToCompoundButtons[position - 1].first
                // Tying each scroll view's top and bottom to the previous one keeps all columns
                // aligned with the first, which alone is attached to the title and parent.
                constraintSet.connect(scrollView.id, ConstraintSet.TOP, previousItem.id, ConstraintSet.TOP,)
                constraintSet.connect(scrollView.id, ConstraintSet.BOTTOM, previousItem.id, ConstraintSet.BOTTOM,)
            }

            scrollViewToCompoundButtons.add(scrollView to compoundButton)
            setViewListeners(textView, compoundButton, isOnlyOneChoice)
        }

        val firstItem = scrollViewToCompoundButtons[0]

        constraintSet.connect(
            firstItem.first.id,
            ConstraintSet.TOP,
            titleTextView.id,
            ConstraintSet.BOTTOM,
            resources.getDimensionPixelSize(R.dimen.consumer_kit_spacing_top_bottom)
        )

        constraintSet.connect(
            firstItem.first.id,
            ConstraintSet.BOTTOM,
            ConstraintSet.PARENT_ID,
            ConstraintSet.BOTTOM,
            resources.getDimensionPixelSize(R.dimen.consumer_kit_choice_content_margin_bottom) + resources.getDimensionPixelSize(R.dimen.consumer_kit_spacing_top_bottom)
        )

        // The scroll view ids collected in container form one spread chain, so the alternatives
        // share the parent width as equal columns in shuffled order.
        constraintSet.createHorizontalChain(
            ConstraintSet.PARENT_ID, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, container, null, ConstraintSet.CHAIN_SPREAD
        )

        constraintSet.applyTo(parentLayout)

        // Margins are applied after applyTo, since the column index and count decide each view's
        // spacing.
        scrollViewToCompoundButtons.forEachIndexed { index, pair ->
            setColumnViewMargin(pair.first, index, scrollViewToCompoundButtons.size)
        }

        // The callback receives the tallest measured height and gives it to every scroll view, so
        // all columns end up the same height.
        measureViewMaxHeight(scrollViewToCompoundButtons.map { it.first }) {
            scrollViewToCompoundButtons.forEach { pair ->
                pair.first.layoutParams.apply {
                    height = it
                    pair.first.layoutParams = this
                }
            }
        }

        // Assigned last, so the radio listeners find the full list when a user later taps.
        viewList = scrollViewToCompoundButtons
    }

    /**
     * Sets three listeners for [textView] and [compoundButton]
     * If user clicks given [textView] it selects the [compoundButton]
     * If user selects [textView] by keyboard it selects the [compoundButton]
     * If user clicks [compoundButton] it selects the [compoundButton]
     *
     * With [hasRadioButton] the selection is exclusive, otherwise the [compoundButton] is toggled
     * */
    private fun setViewListeners(textView: TextView, compoundButton: CompoundButton, hasRadioButton: Boolean) {
        if (!hasRadioButton) {
            textView.setOnClickListener {
                // A tap only toggles when the view is taller than its text, e.g. 3 lines of 40 px
                // need 120 px, so a measured height of 150 toggles but 120 does not.
                if (textView.measuredHeight > (textView.lineHeight * textView.lineCount)) {
                    interactiveSlideHelper.invokeUserFirstAction()
                    compoundButton.isChecked = !compoundButton.isChecked
                }
            }
            textView.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus && textView.measuredHeight > (textView.lineHeight * textView.lineCount)) {
                    interactiveSlideHelper.invokeUserFirstAction()
                    compoundButton.isChecked = !compoundButton.isChecked
                }
            }
            // The checkbox toggles itself on click; this only reports the first user action.
            compoundButton.setOnClickListener {
                interactiveSlideHelper.invokeUserFirstAction()
            }
        } else {
            textView.setOnClickListener {
                if (textView.measuredHeight > (textView.lineHeight * textView.lineCount)) {
                    setCheckedRadioButton(compoundButton)
                }
            }
            textView.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus && textView.measuredHeight > (textView.lineHeight * textView.lineCount)) {
                    setCheckedRadioButton(compoundButton)
                }
            }
            compoundButton.setOnClickListener {
                // The radio button is also routed through setCheckedRadioButton so the other
                // buttons in viewList get unchecked.
                setCheckedRadioButton(compoundButton)
            }
        }
    }

    private fun removeViewListeners(scrollView: ScrollView, compoundButton: CompoundButton) {
        (scrollView.getChildAt(0) as? TextView)?.apply {
            setOnClickListener(null)
            setOnFocusChangeListener { _, _ -> }
        }

        compoundButton.setOnClickListener(null)
        // INVISIBLE rather than GONE keeps the button's space, so the constraints that depend on
        // it keep their layout.
        compoundButton.visibility = View.INVISIBLE
    }

    private fun setCheckedRadioButton(compoundButton: CompoundButton) {
        interactiveSlideHelper.invokeUserFirstAction()
        // Checks only the button whose generated id matches and unchecks all others, giving
        // exclusive selection across the columns.
        viewList.forEach {
            it.second.isChecked = compoundButton.id == it.second.id
        }
    }
}
