/*
 * Builds and runs a multiple-choice slide that shows an image beside a sentence and a stack of
 * answer buttons. bindSlide sets the guideline split and loads the image and text. It then
 * shuffles the alternatives, inflates one button per alternative and fills the buttons in that
 * same shuffled order, so index i in viewList matches alternative i. Each button's tag holds its
 * alternative id, which getAnswer and showAnswerResults read back to compare the checked buttons
 * with the alternatives marked isSelected. bindSlide must run before either of them; until then
 * viewList is empty.
 */
package de.dortevo.university.consumerkit.slide.multiplechoice.imagesentence

import android.content.Context
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.MATCH_CONSTRAINT
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.START
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.constraintlayout.widget.ConstraintSet.WRAP_CONTENT
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.res.ResourcesCompat

import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.consumer.ShowAnswerSlideActions
import de.dortevo.university.consumerkit.slide.InteractiveSlideHelper
import de.dortevo.university.consumerkit.slide.ShowAnswerSlide
import de.dortevo.university.consumerkit.slide.common.SelectableAnswerData
import de.dortevo.university.consumerkit.util.Image
import de.dortevo.university.consumerkit.util.Text
import de.dortevo.university.consumerkit.validation.ContainsItemsValidation

import java.util.Date

@Deprecated(
    replaceWith = ReplaceWith("MultipleAnswersViewHolder"),
    message = "Deprecated in favor of MultipleAnswersViewHolder",
    level = DeprecationLevel.WARNING
)
internal class ImageSentenceChoiceViewHolder(
    parentLayout: ConstraintLayout,
    override val content: MultipleChoiceImageSentenceContent
) : BaseViewHolder<MultipleChoiceImageSentenceContent, List<Long>>, ShowAnswerSlide {
    private val context: Context = parentLayout.context
    /**
     * Buttons in display order, which is the shuffled order; addAlternativesView replaces the
     * whole list, and it stays empty until bindSlide runs.
     */
    private var viewList: List<CompoundButton> = emptyList()

    // The layout has to be inflated before the views below are looked up
    init {
        ConstraintLayout.inflate(
            context,
            R.layout.consumer_kit_multiple_choice_image_sentence_landscape,
            parentLayout
        )
    }

    private val contentImage: ImageView = parentLayout.findViewById(R.id.contentImage)
    private val titleTextView: TextView = parentLayout.findViewById(R.id.titleTextView)
    private val verticalGuideline: Guideline = parentLayout.findViewById(R.id.verticalGuideline)
    private val answersLayout: ConstraintLayout = parentLayout.findViewById(R.id.answersLayout)
    private val scrollView: ScrollView = parentLayout.findViewById(R.id.scrollView)
    override val interactiveSlideHelper = InteractiveSlideHelper()

    /**
     * ContainsItemsValidation decides correctness from two id lists: the expected ids from
     * alternatives with isSelected, and the ids read from the tags of the checked buttons in
     * display order.
     */
    override fun getAnswer(): Answer<List<Long>> {
        val selectedIds = content.alternatives.filter { it.isSelected }.map { it.id }
        val userSelectedIds = viewList.filter { it.isChecked }.map { it.tag as Long }
        val isAnswerValid = ContainsItemsValidation(selectedIds, userSelectedIds).isAnswerValid()
        return Answer(
            slideId = content.slideId,
            answer = userSelectedIds,
            answeredAt = Date(),
            isCorrect = isAnswerValid
        )
    }

    override fun showAnswerResults() {
        var viewToScroll: CompoundButton? = null

        viewList.forEach {
            val id = it.tag as Long
            val isUserSelected = it.isChecked
            // An id with no matching alternative counts as not correct, and if several
            // alternatives share an id, the last one decides.
            val isAnswerSelected = content.alternatives.lastOrNull { item ->
                id == item.id
            }?.isSelected ?: false
            interactiveSlideHelper.addResultImageToStartCenterCompoundButtonText(
                it,
                isAnswerSelected,
                isUserSelected
            )
            // Remembers a correct answer the user missed; when several are missed, the one lowest
            // in the stack wins, because later buttons overwrite earlier ones.
            if (isAnswerSelected && !isUserSelected) {
                viewToScroll = it
            }
        }

        interactiveSlideHelper.showCanScrollAnswer(viewToScroll, scrollView)
        interactiveSlideHelper.addClickBlockerView(answersLayout)
    }

    override fun setSlideActionsListener(actions: ShowAnswerSlideActions) {
        interactiveSlideHelper.checkAnswerStateListener = actions.checkAnswerStateListener
    }

    override fun isContentValidationBroken() = MultipleChoiceImageSentenceContentValidator(content)
        .isValidationBroken()

    override fun bindSlide() {
        // Any layout value other than "WIDE" falls back to the narrow width ratio; the validator
        // only admits "NARROW" or "WIDE".
        val layoutWidthRatioFloat = if (content.properties.layout == "WIDE") {
            ResourcesCompat.getFloat(
                context.resources,
                R.dimen.consumer_kit_width_percent_wide
            )
        } else {
            ResourcesCompat.getFloat(
                context.resources,
                R.dimen.consumer_kit_width_percent_narrow
            )
        }
        (verticalGuideline.layoutParams as ConstraintLayout.LayoutParams).apply {
            guidePercent = layoutWidthRatioFloat
            // Assigning the params back is what makes the guideline take up the new guidePercent.
            verticalGuideline.layoutParams = this
        }
        Image.loadTo(content.image, contentImage)
        Text.setText(content.sentence, titleTextView)
        Text.fixTextHeight(titleTextView)
        // The alternatives are shuffled once per bind, and the same list feeds both steps, so
        // button i shows alternative i.
        val shuffledAlternatives = content.alternatives.shuffled()
        addAlternativesView(shuffledAlternatives.size)
        addAlternativesContent(shuffledAlternatives)
    }

    private fun addAlternativesView(alternativesCount: Int) {
        val compoundButtonList = mutableListOf<CompoundButton>()
        val selectedAnswersList = content.alternatives.filter { it.isSelected }
        // Exactly one correct alternative gives radio buttons, while zero or two or more give
        // checkboxes; for example, alternatives A, B and C with only B selected produce three
        // radio buttons.
        val isRadioButton = selectedAnswersList.size == 1
        val layoutId = if (isRadioButton) {
            R.layout.consumer_kit_layout_radiobutton
        } else {
            R.layout.consumer_kit_layout_checkbox
        }
        val constraintSet = ConstraintSet()
        // Cloning keeps the constraints already on answersLayout, so applyTo below does not drop
        // them.
        constraintSet.clone(answersLayout)


        repeat(alternativesCount) { i ->
            val compoundButton = ConstraintLayout.inflate(
                answersLayout.context,
                layoutId,
                answersLayout
            ).findViewById<CompoundButton>(R.id.compoundButton)
            // inflate returns answersLayout itself, so findViewById finds the first view still
            // carrying R.id.compoundButton. Renaming each button here keeps the next lookup on the
            // newly inflated button and gives the ConstraintSet distinct ids.
            compoundButton.id = View.generateViewId()

            constraintSet.apply {
                constrainWidth(compoundButton.id, MATCH_CONSTRAINT)
                constrainHeight(compoundButton.id, WRAP_CONTENT)
                // The buttons form a vertical chain: the first sits under the title and each later
                // one under the previous, so A goes under the title, B under A and C under B.
                if (i == 0) {
                    connectViewToTop(this, compoundButton.id, titleTextView.id)
                } else {
                    connectViewToTop(this, compoundButton.id, compoundButtonList[i - 1].id)
                }
            }

            compoundButtonList.add(compoundButton)
            setListener(compoundButton, isRadioButton)
        }

        // Constraints are applied once, after all buttons exist, because each button refers to the
        // one before it.
        constraintSet.applyTo(answersLayout)
        this.viewList = compoundButtonList
    }

    private fun connectViewToTop(
        constraint: ConstraintSet,
        viewToConnect: Int,
        viewTop: Int
    ) {
        // Pins the top of the view to the bottom of viewTop with the extra-small spacing, and
        // stretches the view between the parent's start and end.
        constraint.apply {
            connect(
                viewToConnect,
                TOP,
                viewTop,
                BOTTOM,
                context.resources.getDimensionPixelSize(R.dimen.consumer_kit_global_spacing_xxs)
            )
            connect(viewToConnect, START, PARENT_ID, START)
            connect(viewToConnect, END, PARENT_ID, END)
        }
    }

    /**
     * Relies on both lists having the same length and order, which bindSlide keeps by passing the
     * same shuffled list it used for sizing.
     */
    private fun addAlternativesContent(alternativeList: List<SelectableAnswerData>) {
        viewList.forEachIndexed { i, compoundButton ->
            val item = alternativeList[i]
            compoundButton.text = item.text
            compoundButton.tag = item.id
        }
    }

    private fun setListener(compoundButton: CompoundButton, hasRadioButton: Boolean) {
        compoundButton.setOnClickListener {
            // Every tap is reported to the helper, for radio buttons and checkboxes alike.
            interactiveSlideHelper.invokeUserFirstAction()
            if (hasRadioButton) {
                setCheckedRadioButton(compoundButton)
            }
        }
    }

    /**
     * The buttons are siblings in a ConstraintLayout, not in a RadioGroup, so only-one-checked is
     * enforced here by checking just the tapped button.
     */
    private fun setCheckedRadioButton(compoundButton: CompoundButton) {
        viewList.forEach {
            it.isChecked = compoundButton.id == it.id
        }
    }
}
