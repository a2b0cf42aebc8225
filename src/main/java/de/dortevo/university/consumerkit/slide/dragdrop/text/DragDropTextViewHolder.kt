/*
 * Runs one drag-and-drop slide on a landscape layout with four cells. Each cell is a source row
 * holding a draggable text, a sentence text and a destination row. bindSlide hides the cells the
 * content does not need, attaches the touch and drag listeners and fills the drag texts. It then
 * uses the tallest drag text's height to lay out sentences, sizes and expected answers. Every drop
 * calls updateLayout, which gates answer checking, and getAnswer and showAnswerResults read the
 * destination tags that bindContent stores, so bindSlide has to run before either of them.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.text

import android.content.Context
import android.content.res.Resources
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat

import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.consumer.ShowAnswerSlideActions
import de.dortevo.university.consumerkit.slide.InteractiveSlideHelper
import de.dortevo.university.consumerkit.slide.ShowAnswerSlide
import de.dortevo.university.consumerkit.slide.common.measureViewMaxHeight
import de.dortevo.university.consumerkit.slide.dragdrop.getDragListener
import de.dortevo.university.consumerkit.slide.dragdrop.getTouchListener
import de.dortevo.university.consumerkit.util.applyColorFilterIn
import de.dortevo.university.consumerkit.util.Text
import de.dortevo.university.consumerkit.util.inflate
import de.dortevo.university.consumerkit.util.setTextColorCompat
import de.dortevo.university.consumerkit.validation.StringListValidation

import java.util.Date

class DragDropTextViewHolder constructor(
    private val parentLayout: ConstraintLayout,
    override val content: DragDropTextContent
) : BaseViewHolder<DragDropTextContent, List<String>>, ShowAnswerSlide {
    private val context: Context = parentLayout.context
    private val resources: Resources = context.resources
    private val touchListener by lazy { getTouchListener() }
    /**
     * Both listeners are created on first use, and getDragListener receives updateLayout as its
     * callback, so the answer-check gate is recomputed after drag events.
     */
    private val dragListener by lazy { getDragListener({ updateLayout() }) }
    private val dragFirstTextView: TextView
    private val dragSecondTextView: TextView
    private val dragThirdTextView: TextView
    private val dragFourthTextView: TextView

    private val firstText: TextView
    private val secondText: TextView
    private val thirdText: TextView
    private val fourthText: TextView
    private val firstSourceLayout: LinearLayout
    private val firstDestinationLayout: LinearLayout
    private val secondSourceLayout: LinearLayout
    private val secondDestinationLayout: LinearLayout
    private val thirdSourceLayout: LinearLayout
    private val thirdDestinationLayout: LinearLayout
    private val fourthSourceLayout: LinearLayout
    private val fourthDestinationLayout: LinearLayout

    /**
     * Starts with all four cells, and bindSlide replaces it with a sublist of the cells in use, so
     * every later loop skips the hidden cells.
     */
    private var viewsList: List<CellView>

    override val interactiveSlideHelper = InteractiveSlideHelper()

    init {
        // The layout is inflated into parentLayout itself, which is why each of the following
        // lookups is done on parentLayout.
        ConstraintLayout
            .inflate(context, R.layout.consumer_kit_drag_drop_text_landscape, parentLayout)
        dragFirstTextView = parentLayout.findViewById(R.id.dragFirstTextView)
        dragSecondTextView = parentLayout.findViewById(R.id.dragSecondTextView)
        dragThirdTextView = parentLayout.findViewById(R.id.dragThirdTextView)
        dragFourthTextView = parentLayout.findViewById(R.id.dragFourthTextView)

        firstText = parentLayout.findViewById(R.id.firstText)
        secondText = parentLayout.findViewById(R.id.secondText)
        thirdText = parentLayout.findViewById(R.id.thirdText)
        fourthText = parentLayout.findViewById(R.id.fourthText)
        firstSourceLayout = parentLayout.findViewById(R.id.firstSourceLayout)
        firstDestinationLayout = parentLayout.findViewById(R.id.firstDestinationLayout)
        secondSourceLayout = parentLayout.findViewById(R.id.secondSourceLayout)
        secondDestinationLayout = parentLayout.findViewById(R.id.secondDestinationLayout)
        thirdSourceLayout = parentLayout.findViewById(R.id.thirdSourceLayout)
        thirdDestinationLayout = parentLayout.findViewById(R.id.thirdDestinationLayout)
        fourthSourceLayout = parentLayout.findViewById(R.id.fourthSourceLayout)
        fourthDestinationLayout = parentLayout.findViewById(R.id.fourthDestinationLayout)

        viewsList = arrayListOf(
            CellView(
                firstSourceLayout,
                dragFirstTextView,
                firstText,
                firstDestinationLayout
            ),
            CellView(
                secondSourceLayout,
                dragSecondTextView,
                secondText,
                secondDestinationLayout
            ),
            CellView(
                thirdSourceLayout,
                dragThirdTextView,
                thirdText,
                thirdDestinationLayout
            ),
            CellView(
                fourthSourceLayout,
                dragFourthTextView,
                fourthText,
                fourthDestinationLayout
            )
        )
    }

    override fun getAnswer(): Answer<List<String>> {
            // The expected answers are the destination tags, and a cell without a String tag
            // contributes "".
            val correctAnswers = viewsList.map { it.destinationLayout.tag as? String ?: "" }
            // Only destinations holding exactly one TextView count, so empty cells are dropped
            // rather than kept as blanks; with tags ["a","b"] and only the first filled with "a",
            // the lists passed on are ["a","b"] and ["a"].
            val givenAnswers = viewsList.filter {
                it.destinationLayout.childCount == 1 && it.destinationLayout.getChildAt(0) is TextView
            }.map { (it.destinationLayout.getChildAt(0) as TextView).text.toString() }
            return Answer(
                content.slideId,
                givenAnswers,
                Date(),
                StringListValidation(correctAnswers, givenAnswers).isAnswerValid()
            )
        }

    override fun setSlideActionsListener(actions: ShowAnswerSlideActions) {
        interactiveSlideHelper.checkAnswerStateListener = actions.checkAnswerStateListener
    }

    /**
     * Marks each cell in use first, then lays two click blockers over the parent, one constrained
     * to the first source row and one to the first destination row, so the results can no longer
     * be dragged around.
     */
    override fun showAnswerResults() {
        viewsList.forEach { setViewResult(it) }
        interactiveSlideHelper.addClickBlockerWithConstraints(
            parentLayout.id,
            parentLayout.id,
            firstSourceLayout.id,
            firstSourceLayout.id,
            parentLayout
        )
        interactiveSlideHelper.addClickBlockerWithConstraints(
            parentLayout.id,
            parentLayout.id,
            firstDestinationLayout.id,
            firstDestinationLayout.id,
            parentLayout
        )
    }

    override fun isContentValidationBroken(): Boolean {
        return DragDropTextContentValidator(content).isValidationBroken()
    }

    override fun bindSlide() {
        // The cells are trimmed before the listeners are attached, so hidden cells never get
        // listeners.
        viewsList = setUpViewsList(content.textToTextDragList.size, viewsList)
        initDragListeners()

        // This shuffle only places the drag texts, while bindContent orders the sentences and
        // their expected answers separately, so a drag text need not start next to its own
        // sentence.
        val listToShow = content.textToTextDragList.shuffled()

        viewsList.forEachIndexed { i, cell ->
            cell.dragTextView.text = listToShow[i].answer
        }

        measureViewMaxHeight(viewsList.map { it.dragTextView }) { maxHeight ->
            bindContent(maxHeight)
        }
    }

    /**
     * apply returns the same list, so this hides every cell at index listSize or above and returns
     * a view of the rest; with three items the fourth cell becomes invisible and a three-cell list
     * comes back.
     */
    private fun setUpViewsList(listSize: Int, viewsList: List<CellView>): List<CellView> =
        viewsList.apply {
            forEachIndexed { i, view ->
                view.visible = i < listSize
            }
        }
            .subList(0, listSize)

    private fun bindContent(maxHeight: Int) {
        // The shuffle property decides only the sentence order, and the answer tag travels with
        // its sentence, so the pairing stays intact either way.
        val listToShow = if (content.dragDropTextProperties.shuffle) {
            content.textToTextDragList.shuffled()
        } else {
            content.textToTextDragList
        }

        // With a parent 1000 px high, maxHeight 100, marginTop 16 and padding 8, the sentence gets
        // 1000 - 200 - 32 - 16 = 752 px.
        val marginTop = resources.getDimensionPixelSize(R.dimen.consumer_kit_spacing_top_bottom)
        val textViewPadding =
            resources.getDimensionPixelSize(R.dimen.consumer_kit_space_feedback_drag_drop_text)

        viewsList.forEachIndexed { i, cell ->
            Text.setText(listToShow[i].sentence, cell.sentenceTextView)
            cell.sentenceTextView.gravity = Gravity.START
            // This tag is the expected answer that getAnswer and setViewResult later compare the
            // dropped text against.
            cell.destinationLayout.tag = listToShow[i].answer
            cell.dragTextView.height = maxHeight
            updateChildHeight(cell.sourceLayout, maxHeight)
            updateChildHeight(cell.destinationLayout, maxHeight)
            // The sentence takes the height left over by the source and destination rows
            updateChildHeight(
                cell.sentenceTextView,
                parentLayout.height - maxHeight * 2 - marginTop * 2 - textViewPadding * 2
            )
        }
    }

    /**
     * The tag is cast without a fallback, so the cell must have been bound by bindContent first.
     */
    private fun setViewResult(column: CellView) {
        val destinationLayout = column.destinationLayout
        val sourceLayout = column.sourceLayout
        val destinationTextView = destinationLayout.getChildAt(0) as? TextView
        // The dropped text is read before addFeedbackTextView clears the layouts, so it survives
        // the removal of its view.
        val destinationText = destinationTextView?.text?.toString() ?: ""
        val answer = destinationLayout.tag as String
        // An empty destination and a wrong drop are handled alike: a warning on the destination, a
        // wrong icon under the source, the expected answer shown in yellow in the destination, and
        // a red source view.
        if (destinationTextView == null || answer != destinationText) {
            interactiveSlideHelper.addResultImageOnTopCenter(
                destinationLayout,
                R.drawable.consumer_kit_ic_warning
            )
            interactiveSlideHelper.addResultImageOnBottomCenter(
                sourceLayout, R.drawable.consumer_kit_ic_wrong
            )
            addFeedbackTextView(destinationLayout)
                .also {
                    it.text = answer
                    it.background.applyColorFilterIn(
                        ContextCompat.getColor(context, R.color.consumer_kit_yellow)
                    )
                }
            addFeedbackTextView(sourceLayout)
                .also {
                    it.background.applyColorFilterIn(
                        ContextCompat.getColor(context, R.color.consumer_kit_dark_red)
                    )
                }
                .apply { destinationTextView?.let { this.text = destinationText } }
        } else {
            interactiveSlideHelper.addResultImageOnTopCenter(
                destinationLayout,
                R.drawable.consumer_kit_ic_correct
            )
            destinationTextView.setTextColorCompat(R.color.consumer_kit_dark_color)
            destinationTextView.background.applyColorFilterIn(
                ContextCompat.getColor(context, R.color.consumer_kit_green)
            )
            // On a correct drop the dropped view itself is recoloured green, and the source row is
            // emptied.
            sourceLayout.removeAllViews()
        }
    }

    private fun initDragListeners() {
        viewsList.forEach { cell ->
            cell.apply {
                sourceLayout.setOnDragListener(dragListener)
                destinationLayout.setOnDragListener(dragListener)
                dragTextView.setOnTouchListener(touchListener)
            }
        }
    }

    /**
     * Each call clones the whole constraint set of the parent and applies it again, so bindContent
     * runs this three times per cell.
     */
    private fun updateChildHeight(view: View, height: Int) {
        val set = ConstraintSet()
        set.clone(parentLayout)
        set.constrainHeight(view.id, height)
        set.applyTo(parentLayout)
    }

    internal fun updateLayout() {
        // A destination counts as filled as soon as it has any child, and only all cells still in
        // viewsList are considered, so checking opens once every visible destination holds
        // something and closes again when one is emptied.
        if (viewsList.filter { it.destinationLayout.childCount > 0 }.size == viewsList.size) {
            interactiveSlideHelper.allowAnswerCheck()
        } else {
            interactiveSlideHelper.blockAnswerCheck()
        }
    }

    /**
     * Clears the layout, attaches the hint layout to it and returns its first child, which has to
     * be a TextView for the cast to succeed.
     */
    private fun addFeedbackTextView(layout: LinearLayout): TextView {
        layout.removeAllViews()
        layout.inflate(R.layout.consumer_kit_layout_drag_drop_text_hint, true)
        return layout.getChildAt(0) as TextView
    }
}
