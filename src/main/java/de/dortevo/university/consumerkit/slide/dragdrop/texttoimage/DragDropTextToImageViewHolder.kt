/*
 * Runs a drag-and-drop slide where up to four text labels are dragged onto destination slots under
 * images, then reports and shows whether each label landed under its matching image. The init
 * block inflates the layout into the parent before the view fields look up their children.
 * bindSlide trims the four fixed cells to the content size, wires the listeners and fills the
 * texts. Once a text height is measured, it loads the images and stores each image's correct text
 * in its destination tag. Drops call updateLayout to allow or block answer checking, and getAnswer
 * and showAnswerResults read those tags, so they depend on bindSlide having run.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.texttoimage

import android.content.Context
import android.content.res.Resources
import android.view.View
import android.widget.ImageView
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
import de.dortevo.university.consumerkit.util.Image
import de.dortevo.university.consumerkit.util.applyColorFilterIn
import de.dortevo.university.consumerkit.util.inflate
import de.dortevo.university.consumerkit.util.setTextColorCompat
import de.dortevo.university.consumerkit.validation.StringListValidation
import java.util.Date

internal class DragDropTextToImageViewHolder(
    private val parentLayout: ConstraintLayout,
    override val content: DragDropTextToImageContent
) : BaseViewHolder<DragDropTextToImageContent, List<String>>, ShowAnswerSlide {

    private val context: Context = parentLayout.context
    private val resources: Resources = context.resources
    /**
     * Both listeners are built on first use in initDragListeners, and every cell gets the same
     * instance of each.
     */
    private val touchListener by lazy { getTouchListener() }
    /**
     * The drag listener is given updateLayout as its callback, so it can recheck whether every
     * destination is filled.
     */
    private val dragListener by lazy { getDragListener({ updateLayout() }) }

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this inflation
     * must stay above the findViewById fields or they would find nothing.
     */
    init {
        ConstraintLayout.inflate(context, R.layout.consumer_kit_drag_drop_text_to_image_landscape, parentLayout)
    }

    private val dragFirstTextView: TextView = parentLayout.findViewById(R.id.dragFirstTextView)
    private val dragSecondTextView: TextView = parentLayout.findViewById(R.id.dragSecondTextView)
    private val dragThirdTextView: TextView = parentLayout.findViewById(R.id.dragThirdTextView)
    private val dragFourthTextView: TextView = parentLayout.findViewById(R.id.dragFourthTextView)
    private val firstImage: ImageView = parentLayout.findViewById(R.id.firstImage)
    private val secondImage: ImageView = parentLayout.findViewById(R.id.secondImage)
    private val thirdImage: ImageView = parentLayout.findViewById(R.id.thirdImage)
    private val fourthImage: ImageView = parentLayout.findViewById(R.id.fourthImage)
    private val firstSourceLayout: LinearLayout = parentLayout.findViewById(R.id.firstSourceLayout)
    private val firstDestinationLayout: LinearLayout = parentLayout.findViewById(R.id.firstDestinationLayout)
    private val secondSourceLayout: LinearLayout = parentLayout.findViewById(R.id.secondSourceLayout)
    private val secondDestinationLayout: LinearLayout = parentLayout.findViewById(R.id.secondDestinationLayout)
    private val thirdSourceLayout: LinearLayout = parentLayout.findViewById(R.id.thirdSourceLayout)
    private val thirdDestinationLayout: LinearLayout = parentLayout.findViewById(R.id.thirdDestinationLayout)
    private val fourthSourceLayout: LinearLayout = parentLayout.findViewById(R.id.fourthSourceLayout)
    private val fourthDestinationLayout: LinearLayout = parentLayout.findViewById(R.id.fourthDestinationLayout)

    /**
     * The four cells are kept in a fixed order, and bindSlide replaces this list with a prefix
     * matching the content size; every later method only sees that prefix.
     */
    private var viewsList: List<CellView> = arrayListOf(
        CellView(
            firstSourceLayout,
            dragFirstTextView,
            firstImage,
            firstDestinationLayout
        ),
        CellView(
            secondSourceLayout,
            dragSecondTextView,
            secondImage,
            secondDestinationLayout
        ),
        CellView(
            thirdSourceLayout,
            dragThirdTextView,
            thirdImage,
            thirdDestinationLayout
        ),
        CellView(
            fourthSourceLayout,
            dragFourthTextView,
            fourthImage,
            fourthDestinationLayout
        )
    )

    override val interactiveSlideHelper = InteractiveSlideHelper()

    override fun getAnswer(): Answer<List<String>> {
        // The expected text comes from each destination's tag, which bindContent sets; a cell
        // without a tag gives an empty string.
        val correctAnswers = viewsList.map { (it.destinationLayout.tag as? String).orEmpty() }
        // Only destinations holding exactly one TextView count, so an empty slot makes this list
        // shorter than correctAnswers instead of adding a blank entry.
        val answers = viewsList
            .filter { it.destinationLayout.childCount == 1 && it.destinationLayout.getChildAt(0) is TextView }
            .map { (it.destinationLayout.getChildAt(0) as TextView).text.toString() }
        return Answer(
            slideId = content.slideId,
            answer = answers,
            answeredAt = Date(),
            isCorrect = StringListValidation(correctAnswers, answers).isAnswerValid()
        )
    }

    override fun setSlideActionsListener(actions: ShowAnswerSlideActions) {
        interactiveSlideHelper.checkAnswerStateListener = actions.checkAnswerStateListener
    }

    override fun showAnswerResults() {
        viewsList.forEach { setViewResult(it) }
        // Two click blockers are added through the helper after the results are drawn, one built
        // from the first source layout's id and one from the first destination layout's id.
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

    override fun isContentValidationBroken() = DragDropTextToImageContentValidator(content).isValidationBroken()

    override fun bindSlide() {
        // Hides the cells beyond the content size and keeps the visible ones, so the indices below
        // line up with content.textImageList.
        viewsList = setUpViewsList(content.textImageList.size, viewsList)
        initDragListeners()
        // The labels are always shuffled, independently of the image order chosen in bindContent.
        val textImageList = content.textImageList.shuffled()
        viewsList.forEachIndexed { index, dragColumn ->
            dragColumn.dragTextView.text = textImageList[index].text
        }
        val views = viewsList.map { it.dragTextView }
        // The images and heights are bound only in this callback, after a height for all label
        // views is available.
        measureViewMaxHeight(views) { height -> bindContent(height) }
    }

    /**
     * For example, a size of 3 shows cells 0 to 2, hides cell 3 and returns the first three cells.
     * A size of 0 hides all of them, and a size above 4 makes subList throw.
     */
    private fun setUpViewsList(textImageSize: Int, viewsList: List<CellView>): List<CellView> {
        viewsList.forEachIndexed { index, cellView -> cellView.setVisible(index < textImageSize) }
        return viewsList.subList(0, textImageSize)
    }

    private fun bindContent(maxHeight: Int) {
        // The correct text is stored next to its image at the same index, so each pairing stays
        // right whether or not the images are shuffled.
        val textImageList = if (content.dragDropTextToImageProperties.shuffle) {
            content.textImageList.shuffled()
        } else {
            content.textImageList
        }
        val topBottomSpacing = resources.getDimensionPixelSize(R.dimen.consumer_kit_spacing_top_bottom)
        val spaceFeedback = resources.getDimensionPixelSize(R.dimen.consumer_kit_space_feedback_drag_drop_text)

        viewsList.forEachIndexed { index, cell ->
            Image.loadTo(textImageList[index].image, cell.imageView)
            cell.dragTextView.height = maxHeight
            cell.destinationLayout.tag = textImageList[index].text
            updateChildHeight(cell.sourceLayout, maxHeight)
            updateChildHeight(cell.destinationLayout, maxHeight)
            // The image gets the parent height minus two label rows, two top/bottom spacings and
            // two feedback spaces. For example, 800 − 2×60 − 2×16 − 2×24 = 600 px.
            updateChildHeight(
                cell.imageView,
                parentLayout.height - maxHeight * 2 - (topBottomSpacing * 2) - (spaceFeedback * 2)
            )
        }
    }

    /**
     * Needs the destination tag set by bindContent, since the cast to String fails on a null tag.
     */
    private fun setViewResult(column: CellView) {
        val destinationLayout = column.destinationLayout
        val sourceLayout = column.sourceLayout
        val childTextView = destinationLayout.getChildAt(0) as? TextView
        // The dropped text is read here, before addFeedbackTextView clears the layouts, because it
        // is still needed for the source feedback below.
        val childText = childTextView?.text?.toString().orEmpty()
        val correctText = destinationLayout.tag as String

        // Correct only when the first child is a TextView whose text equals the tag. The matching
        // label is then tinted green and the source slot is emptied.
        if (childTextView != null && correctText == childText) {
            interactiveSlideHelper.addResultImageOnTopCenter(destinationLayout, R.drawable.consumer_kit_ic_correct)
            childTextView.setTextColorCompat(R.color.consumer_kit_dark_color)
            childTextView.background.applyColorFilterIn(
                ContextCompat.getColor(
                    context,
                    R.color.consumer_kit_green
                )
            )
            sourceLayout.removeAllViews()
        } else {
            // On a wrong or empty slot, both layouts are replaced by hint views. The destination
            // shows the correct text in yellow, and the source is tinted dark red.
            interactiveSlideHelper.addResultImageOnTopCenter(destinationLayout, R.drawable.consumer_kit_ic_warning)
            interactiveSlideHelper.addResultImageOnBottomCenter(sourceLayout, R.drawable.consumer_kit_ic_wrong)
            val destinationTextView = addFeedbackTextView(destinationLayout)
            destinationTextView.text = correctText
            destinationTextView.background.applyColorFilterIn(
                ContextCompat.getColor(
                    context,
                    R.color.consumer_kit_yellow
                )
            )

            val sourceTextView = addFeedbackTextView(sourceLayout)
            sourceTextView.background.applyColorFilterIn(
                ContextCompat.getColor(
                    context,
                    R.color.consumer_kit_dark_red
                )
            )
            // The source hint shows the dropped text only if something was dropped; otherwise it
            // keeps the text from the inflated hint layout.
            childTextView?.let { sourceTextView.text = childText }
        }
    }

    private fun initDragListeners() {
        viewsList.forEach {
            it.sourceLayout.setOnDragListener(dragListener)
            it.destinationLayout.setOnDragListener(dragListener)
            it.dragTextView.setOnTouchListener(touchListener)
        }
    }

    /**
     * Each call clones the current constraints, changes one height and applies them again, so
     * earlier changes are kept. For four cells, bindContent runs this twelve times.
     */
    private fun updateChildHeight(view: View, height: Int) {
        val constraintSet = ConstraintSet()
        constraintSet.clone(parentLayout)
        constraintSet.constrainHeight(view.id, height)
        constraintSet.applyTo(parentLayout)
    }

    /**
     * Unlike getAnswer, this counts any child view as filled, not only a single TextView.
     */
    internal fun updateLayout() {
        // The answer can be checked only once every destination holds a dropped view
        val filledColumns = viewsList.filter { it.destinationLayout.childCount > 0 }
        if (filledColumns.size == viewsList.size) {
            interactiveSlideHelper.allowAnswerCheck()
        } else {
            interactiveSlideHelper.blockAnswerCheck()
        }
    }

    /**
     * Clears the layout first, so the returned view is its only child. The inflated hint layout's
     * root must be a TextView for this cast to work.
     */
    private fun addFeedbackTextView(layout: LinearLayout): TextView {
        layout.removeAllViews()
        layout.inflate(R.layout.consumer_kit_layout_drag_drop_text_hint, true)
        return layout.getChildAt(0) as TextView
    }
}
