/*
 * Builds and drives a multiple-choice question view inside a given ConstraintLayout. The
 * constructor inflates the layout and looks up its views, and bindData then fills in the question,
 * creates one radio button or checkbox per alternative, and attaches click listeners. Once the
 * layout is measured, a one-shot pre-draw pass splits the vertical space between the question
 * scroll view and the answer scroll view by their content heights. Later, showAnswerResult locks
 * the buttons and asks the slide helper to mark each one against the alternatives flagged as
 * selected. Both buttonList and alternatives are replaced on every bindData call.
 */
package de.dortevo.university.consumerkit.slide.multiplechoice

import android.content.Context
import android.view.View
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView

import androidx.annotation.VisibleForTesting
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.START
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.constraintlayout.widget.ConstraintSet.WRAP_CONTENT
import androidx.core.view.OneShotPreDrawListener

import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.consumer.OnNextListener
import de.dortevo.university.consumerkit.slide.InteractiveSlideHelper
import de.dortevo.university.consumerkit.slide.common.SelectableAnswerData
import de.dortevo.university.consumerkit.util.Text

class QuestionMultipleChoiceLayout(
    private val parentLayout: ConstraintLayout,
    private val interactiveSlideHelper: InteractiveSlideHelper? = null
) {

    private val context: Context = parentLayout.context
    /**
     * Holds the buttons in display order; addButtonList rebuilds it, and the listeners,
     * selectedChoice and showAnswerResult all read it.
     */
    private val buttonList = mutableListOf<CompoundButton>()
    private var alternatives: List<SelectableAnswerData> = emptyList()
    private val titleTextView: TextView
    private val textScrollView: ScrollView
    private val answerScrollLayout: ScrollView
    private val answerConstraintLayout: ConstraintLayout

    /**
     * Read only when a button is clicked, so it can be set before or after bindData.
     */
    private var onNextListener: OnNextListener? = null

    init {
        ConstraintLayout.inflate(context, R.layout.consumer_kit_layout_question_multiple_choice, parentLayout)
        titleTextView = parentLayout.findViewById(R.id.titleTextView)
        textScrollView = parentLayout.findViewById(R.id.textScrollView)
        answerScrollLayout = parentLayout.findViewById(R.id.answerScrollLayout)
        answerConstraintLayout = parentLayout.findViewById(R.id.answerConstraintLayout)
    }

    fun bindData(question: String? = null, alternatives: List<SelectableAnswerData>) {
        this.alternatives = alternatives
        updateQuestion(question)
        addButtonList(alternatives)
        setViewListeners()
        // The heights used for alignment are only known after measuring, so alignment waits for
        // the next pre-draw and runs a single time.
        OneShotPreDrawListener.add(parentLayout) {
            if (question.isNullOrBlank()) alignOnlyAnswersScroll()
            else alignChainedScrollViews()
        }
    }

    fun setStartId(startId: Int) {
        // Cloning first keeps all existing constraints, so only the two start anchors change.
        ConstraintSet().apply {
            clone(parentLayout)
            connect(textScrollView.id, START, startId, END)
            connect(answerScrollLayout.id, START, startId, END)
            applyTo(parentLayout)
        }
    }

    fun setTopId(topId: Int) {
        ConstraintSet().apply {
            clone(parentLayout)
            connect(textScrollView.id, TOP, topId, BOTTOM)
            applyTo(parentLayout)
        }
    }

    fun updateQuestion(question: String?) {
        // A null or blank question leaves the previous title text in place.
        if (!question.isNullOrBlank()) {
            Text.setText(question, titleTextView)
            Text.fixTextHeight(titleTextView)
        }
    }

    fun updateVisibility(isVisible: Boolean) {
        // GONE removes both views from the layout rather than only hiding them.
        textScrollView.visibility = if (isVisible) View.VISIBLE else View.GONE
        answerScrollLayout.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Texts of the checked buttons in display order; empty if nothing is checked.
     */
    val selectedChoice: List<String>
        get() = buttonList
            .filter { it.isChecked }
            .map { it.text.toString() }

    fun showAnswerResult() {
        removeViewListeners()

        // An alternative counts as correct when its text equals the button text, so matching
        // relies on the button labels being set from these same alternatives.
        val goldenResults = alternatives.filter { it.isSelected }
        buttonList.forEach { button ->
            val result = button.isChecked
            val isGolden = goldenResults.any { it.text == button.text.toString() }
            interactiveSlideHelper?.addResultImageToStartCenterCompoundButtonText(
                button, isGolden, result
            )
        }
    }

    fun setOnNextListener(listener: OnNextListener?) {
        this.onNextListener = listener
    }

    @VisibleForTesting
    internal fun alignChainedScrollViews() {
        // need to update the heights and align the items, so that they don't overlap each other
        val titleHeight = titleTextView.height + titleTextView.lineHeight
        val answerHeight = answerConstraintLayout.height
        val allViewsHeight = textScrollView.height + answerScrollLayout.height

        ConstraintSet().apply {
            clone(parentLayout)

            when {
                // all views can fit fully inside the constraint, good to go
                titleHeight + answerHeight < allViewsHeight -> {
                    this.setVerticalWeight(textScrollView.id, 1 - (answerHeight.toFloat() / allViewsHeight))
                    this.setVerticalWeight(answerScrollLayout.id, (answerHeight.toFloat() / allViewsHeight))
                }
                // views don't fit fully, but they have partial content inside,
                // preserve the same percentage of space they take up
                titleHeight > allViewsHeight / 2 && answerHeight < allViewsHeight / 2 -> {
                    this.setVerticalWeight(textScrollView.id, 1 - (answerHeight.toFloat() / allViewsHeight))
                    this.setVerticalWeight(answerScrollLayout.id, (answerHeight.toFloat() / allViewsHeight))
                }
                // Example: space 1000, title 200 and answers 900 give the question weight 0.2 and
                // the answers 0.8.
                titleHeight < allViewsHeight / 2 && answerHeight > allViewsHeight / 2 -> {
                    this.setVerticalWeight(textScrollView.id, (titleHeight.toFloat() / allViewsHeight))
                    this.setVerticalWeight(answerScrollLayout.id, 1 - (titleHeight.toFloat() / allViewsHeight))
                }
                // views don't fit, 50/50 split
                titleHeight > allViewsHeight / 2 && answerHeight > allViewsHeight / 2 -> {
                    this.setVerticalWeight(textScrollView.id, 1f)
                    this.setVerticalWeight(answerScrollLayout.id, 1f)
                }
                else -> {
                    this.setVerticalWeight(textScrollView.id, 1f)
                    this.setVerticalWeight(answerScrollLayout.id, 1f)
                }
            }

            applyTo(parentLayout)
        }
    }

    // only answer scroll is present, need to update its height and align the items, so that they don't overlap each other
    @VisibleForTesting
    internal fun alignOnlyAnswersScroll() {
        // The question view is made INVISIBLE rather than GONE, so it still occupies its weighted
        // share of the space.
        val answerHeight = answerConstraintLayout.height
        val allViewsHeight = textScrollView.height + answerScrollLayout.height

        // question is hidden, only the answers are shown
        textScrollView.visibility = View.INVISIBLE

        ConstraintSet().apply {
            clone(parentLayout)

            // answers don't fill the entire question scroll space
            if (answerHeight < allViewsHeight) {
                // Example: space 800 with answers 200 gives the empty question area weight 0.75
                // and the answers 0.25.
                this.setVerticalWeight(textScrollView.id, 1 - (answerHeight.toFloat() / allViewsHeight))
                this.setVerticalWeight(answerScrollLayout.id, (answerHeight.toFloat() / allViewsHeight))
            } else {  // set full vertical weight to answers
                this.setVerticalWeight(textScrollView.id, 0f)
                this.setVerticalWeight(answerScrollLayout.id, 1f)
            }

            applyTo(parentLayout)
        }
    }

    private fun addButtonList(alternatives: List<SelectableAnswerData>) {
        buttonList.forEach { answerConstraintLayout.removeView(it) }
        buttonList.clear()
        // Exactly one alternative flagged as selected yields radio buttons; zero or several yield
        // checkboxes.
        val isSingleChoice: Boolean = alternatives.filter { it.isSelected }.count() == 1
        val resourceId = when {
            isSingleChoice -> R.layout.consumer_kit_layout_radiobutton
            else -> R.layout.consumer_kit_layout_checkbox
        }
        val spacing = context.resources.getDimensionPixelSize(R.dimen.consumer_kit_global_spacing_xxs)
        val answerViewSet = ConstraintSet()
        val buttonIds = IntArray(alternatives.size)
        answerViewSet.clone(answerConstraintLayout)
        alternatives.forEachIndexed { index, alternative ->
            val buttonLabelLayout = ConstraintLayout.inflate(context, resourceId, answerConstraintLayout)
            val button = buttonLabelLayout.findViewById<CompoundButton>(R.id.compoundButton)
            // Replacing the shared layout id makes each button unique, so the next lookup finds
            // the newly inflated button and each constraint targets only its own button.
            button.id = View.generateViewId()
            buttonIds[index] = button.id

            // should be set manually
            answerViewSet.constrainWidth(button.id, 0)
            answerViewSet.constrainHeight(button.id, WRAP_CONTENT)

            if (index == 0) {
                answerViewSet.connect(button.id, TOP, PARENT_ID, TOP)
            } else {
                // Each later button sits below the previous one with the xxs spacing, stacking the
                // alternatives top to bottom.
                answerViewSet.connect(button.id, TOP, buttonList[index - 1].id, BOTTOM, spacing)
            }

            // could be set from chain
            answerViewSet.connect(button.id, START, PARENT_ID, START)
            answerViewSet.connect(button.id, END, PARENT_ID, END)
            button.text = alternative.text
            buttonList.add(button)
        }
        answerViewSet.applyTo(answerConstraintLayout)
    }

    private fun setViewListeners() {
        buttonList.forEach { button ->
            button.setOnClickListener {
                // Every click, not only the first, calls both the first-action hook and the
                // next-slide listener.
                interactiveSlideHelper?.invokeUserFirstAction()
                onNextListener?.onNextSlide()
                if (button is RadioButton) {
                    // Radio buttons are kept exclusive here by unchecking all the others.
                    setCheckedRadioButton(button)
                }
            }
        }
    }

    private fun removeViewListeners() {
        buttonList.forEach { button ->
            button.setOnClickListener(null)
            // Disabling the buttons keeps the checked state fixed while the result images are
            // shown.
            button.isEnabled = false
        }
    }

    private fun setCheckedRadioButton(compoundButton: CompoundButton) {
        buttonList.forEach { button ->
            button.isChecked = (compoundButton.id == button.id)
        }
    }
}
