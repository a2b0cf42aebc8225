/*
 * Builds a drag-and-drop word slide inside the given ConstraintLayout. bindSlide fills a source
 * row with shuffled movable words and a destination row with one slot per word of the correct
 * combination: fixed words are shown in place, and the other slots are left empty as drop targets.
 * The shared drag listener is given updateLayout as a callback, so the answer check is allowed
 * only while every slot holds a word. getAnswer reads the slots in order and validates them, and
 * showAnswerResults colours them and blocks further clicks. bindSlide must run first because it
 * creates the slots the other methods read.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.word

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.children

import com.google.android.flexbox.FlexboxLayout

import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.consumer.ShowAnswerSlideActions
import de.dortevo.university.consumerkit.log.ConsumerLog
import de.dortevo.university.consumerkit.slide.InteractiveSlideHelper
import de.dortevo.university.consumerkit.slide.ShowAnswerSlide
import de.dortevo.university.consumerkit.slide.dragdrop.getDragListener
import de.dortevo.university.consumerkit.slide.dragdrop.getTouchListener
import de.dortevo.university.consumerkit.util.applyColorFilterIn
import de.dortevo.university.consumerkit.validation.StringListValidation

import java.util.ArrayList
import java.util.Date

class DragDropWordsViewHolder(
    private val parentLayout: ConstraintLayout,
    override val content: DragDropWordsContent
) : BaseViewHolder<DragDropWordsContent, List<String>>, ShowAnswerSlide {
    private val context = parentLayout.context

    /**
     * One lazily created listener is shared by every source word, so later touches reuse it; its
     * messages go only to ConsumerLog.
     */
    private val touchListener: View.OnTouchListener by lazy {
        getTouchListener(
            { ConsumerLog.i(it) }
        )
    }
    /**
     * Shared by source wrappers and movable destination slots, so fill state is re-checked through
     * updateLayout after drag events.
     */
    private val dragListener: View.OnDragListener by lazy {
        getDragListener(
            { updateLayout() },
            { ConsumerLog.i("DRAG_DROP $it") }
        )
    }

    private val hintTextView: TextView
    private val sourceLayout: FlexboxLayout
    private val destinationLayout: FlexboxLayout
    private val resultDestinationImage: ImageView
    private val resultHintImage: ImageView
    override val interactiveSlideHelper: InteractiveSlideHelper = InteractiveSlideHelper()

    /**
     * The layout is inflated straight into parentLayout, so the child views are looked up on
     * parentLayout; the non-null vals must be assigned here.
     */
    init {
        View.inflate(
            context,
            R.layout.consumer_kit_drag_drop_sentences_landscape,
            parentLayout
        )
        this.hintTextView = parentLayout.findViewById(R.id.hintTextView)
        this.sourceLayout = parentLayout.findViewById(R.id.sourceLayout)
        this.destinationLayout = parentLayout.findViewById(R.id.destinationLayout)
        this.resultDestinationImage = parentLayout.findViewById(R.id.resultDestinationImage)
        this.resultHintImage = parentLayout.findViewById(R.id.resultHintImage)
    }

    /**
     * The list has one entry per filled slot, in layout order, so empty slots make it shorter than
     * correctCombination. Fixed slots always keep their TextView and are always included. For
     * example, with [a, b, c], b fixed and only a dropped, the list is [a, b].
     */
    override fun getAnswer(): Answer<List<String>> {
        // Only places that hold a word count towards the answer
        val answerList = destinationLayout.children
            .filter { view -> (view as LinearLayout).childCount > 0 }
            .map { view -> ((view as LinearLayout).getChildAt(0) as TextView).text.toString() }
            .toList()
        return Answer(
            content.slideId,
            answerList,
            Date(),
            StringListValidation(content.correctCombination, answerList).isAnswerValid()
        )
    }

    override fun isContentValidationBroken(): Boolean {
        val validator = DragDropWordsContentValidator(content)
        return validator.isValidationBroken()
    }

    override fun bindSlide() {
        hintTextView.visibility = View.GONE
        sourceLayout.removeAllViews()
        destinationLayout.removeAllViews()

        // Words at fixed indexes stay in the destination, so they are left out of the draggable
        // pool, and additional terms are added as distractors. For example, [I, am, here] with
        // fixed {1} and additional [is] gives the pool [I, here, is] before shuffling.
        val correctWords = content.correctCombination.filterIndexed { index, _ -> index !in content.fixedTermsIndexes }
        val allWordsExceptFixes: MutableList<String> = ArrayList()
        allWordsExceptFixes.addAll(correctWords)
        allWordsExceptFixes.addAll(content.additionalTerms)

        allWordsExceptFixes.shuffled().forEach { word ->
            addSourceItem(sourceLayout, word)
        }

        // This creates one slot per correct word, so the destination child count always equals
        // correctCombination.size, which updateLayout and setAnswerFeedback rely on.
        content.correctCombination.forEachIndexed { index, word ->
            addDestinationItem(
                destinationLayout = destinationLayout,
                word = word,
                isFixedIndex = index in content.fixedTermsIndexes
            )
        }
    }

    /**
     * The answer is read again from the current slots rather than stored, so the result matches
     * what is on screen.
     */
    override fun showAnswerResults() {
        hintTextView.visibility = View.VISIBLE
        hintTextView.text = content.feedbackSentence
        val answer = this@DragDropWordsViewHolder.getAnswer()
        resultHintImage.visibility = View.VISIBLE
        if (answer.isCorrect) {
            resultHintImage.setImageResource(R.drawable.consumer_kit_ic_correct)
            hintTextView.setBackgroundResource(R.drawable.consumer_kit_shape_rectangle_corner_green)
            destinationLayout.visibility = View.INVISIBLE

            // After the destination is hidden, the hint's top and bottom are tied to the
            // destination's top and bottom so it takes the same vertical place.
            val constraintSet = ConstraintSet()
            constraintSet.clone(parentLayout)
            constraintSet.connect(
                hintTextView.id, ConstraintSet.TOP,
                destinationLayout.id, ConstraintSet.TOP,
                0
            )
            constraintSet.connect(
                hintTextView.id, ConstraintSet.BOTTOM,
                destinationLayout.id, ConstraintSet.BOTTOM,
                0
            )
            constraintSet.applyTo(parentLayout)
        } else {
            resultDestinationImage.visibility = View.VISIBLE
            resultDestinationImage.setImageResource(R.drawable.consumer_kit_ic_wrong)
            resultHintImage.setImageResource(R.drawable.consumer_kit_ic_warning)
            hintTextView.setBackgroundResource(R.drawable.consumer_kit_shape_rectangle_corner_yellow)
            // Destination clicks are blocked only in the wrong-answer case; the source row is
            // blocked for both outcomes further down.
            interactiveSlideHelper.addClickBlockerAboveView(destinationLayout, parentLayout)

            val count = destinationLayout.childCount
            if (count > 0) {
                for (i in 0 until count) {
                    val element = destinationLayout.getChildAt(i)
                    // The tag is set in addDestinationItem: true for fixed slots, false for
                    // movable ones. Only words the user placed turn blue, and slots without a
                    // TextView are skipped by the safe casts.
                    val fixed = element.tag as? Boolean
                    if (fixed == false) {
                        val innerLinearLayout = element as? LinearLayout
                        val textViewAtI = innerLinearLayout?.getChildAt(0) as? TextView
                        textViewAtI?.setTextColor(ContextCompat.getColor(context, R.color.consumer_kit_blue))
                    }
                }
            }
        }
        // This runs after the branch-specific styling and sets text colours again, but only when
        // every slot is filled.
        setAnswerFeedback(
            answer.answer,
            content.correctCombination
        )
        interactiveSlideHelper.addClickBlockerAboveView(sourceLayout, parentLayout)
    }

    override fun setSlideActionsListener(actions: ShowAnswerSlideActions) {
        interactiveSlideHelper.checkAnswerStateListener = actions.checkAnswerStateListener
    }

    private fun addSourceItem(sourceLayout: FlexboxLayout, word: String) {
        View.inflate(
            context,
            R.layout.consumer_kit_layout_drag_drop_linear_word,
            sourceLayout
        )
        // View.inflate with a root attaches the inflated view and returns the root, so the new
        // wrapper is fetched as the last child.
        val itemWrapper = sourceLayout.getChildAt(sourceLayout.childCount - 1) as LinearLayout
        itemWrapper.setOnDragListener(dragListener)
        itemWrapper.id = View.generateViewId()
        itemWrapper.setBackgroundResource(R.drawable.consumer_kit_shape_rectangle_dash_corner_blue)

        val item = itemWrapper.getChildAt(0) as TextView
        item.id = View.generateViewId()
        item.setOnTouchListener(touchListener)
        item.text = word
        item.setTextColor(ContextCompat.getColor(item.context, R.color.consumer_kit_blue))
    }

    /**
     * The word layout is the same one the source uses. A fixed slot keeps its TextView with the
     * word and gets no drag listener. A movable slot has its child removed so it starts empty,
     * which is the state getAnswer and updateLayout treat as unfilled. word is used only for fixed
     * slots.
     */
    private fun addDestinationItem(destinationLayout: FlexboxLayout, word: String, isFixedIndex: Boolean) {
        View.inflate(
            context,
            R.layout.consumer_kit_layout_drag_drop_linear_word,
            destinationLayout
        )

        val itemWrapper = destinationLayout.getChildAt(destinationLayout.childCount - 1) as LinearLayout
        val item: TextView
        if (isFixedIndex) {
            itemWrapper.tag = true
            itemWrapper.setBackgroundResource(0)

            item = itemWrapper.getChildAt(0) as TextView
            item.text = word
            item.setBackgroundResource(R.drawable.consumer_kit_shape_rectangle_corner_dark)
        } else {
            itemWrapper.tag = false
            itemWrapper.setBackgroundResource(R.drawable.consumer_kit_shape_rectangle_dash_corner_blue)
            itemWrapper.id = View.generateViewId()
            itemWrapper.setOnDragListener(dragListener)
            itemWrapper.removeAllViews()
        }
    }

    private fun setAnswerFeedback(
        answer: List<String>,
        correctCombination: List<String>
    ) {
        // A shorter answer means some slot is still empty, and index-by-index comparison would
        // then be misaligned, so no colouring is done. For example, 2 answers against 3 correct
        // words returns here.
        if (answer.size != correctCombination.size) {
            return
        }
        val colorCorrect = ContextCompat.getColor(context, R.color.consumer_kit_green)
        val colorWrong = ContextCompat.getColor(context, R.color.consumer_kit_dark_red)
        val colorDark = ContextCompat.getColor(context, R.color.consumer_kit_dark_color)

        destinationLayout.children.forEachIndexed { index, view ->
            val correct = answer[index] == correctCombination[index]
            (view as? LinearLayout)?.getChildAt(0)?.let { it as? TextView }?.let { textView ->
                textView.setTextColor(colorDark)
                val color = if (correct) colorCorrect else colorWrong
                // Only a view that already has a background is tinted, green or dark red; fixed
                // words carry the dark rectangle set in addDestinationItem.
                textView.background?.let { it.applyColorFilterIn(color) }
            }
        }
    }

    /**
     * Counts the slots that currently hold a view and allows the answer check only when all are
     * filled. For example, with 3 slots and 2 filled it blocks; an empty destination with 0 slots
     * allows the check.
     */
    internal fun updateLayout() {
        var filledPlaces = 0
        val count = destinationLayout.childCount
        for (i in 0 until count) {
            val view = destinationLayout.getChildAt(i)
            val isFilled = ((view as? LinearLayout)?.childCount ?: 0) > 0
            if (isFilled) {
                filledPlaces++
            }
        }
        val shouldBlockResultListener = destinationLayout.childCount != filledPlaces
        if (shouldBlockResultListener) {
            interactiveSlideHelper.blockAnswerCheck()
        } else {
            interactiveSlideHelper.allowAnswerCheck()
        }
    }
}
