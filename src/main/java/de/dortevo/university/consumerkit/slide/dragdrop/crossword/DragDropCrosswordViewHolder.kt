/*
 * Runs a drag-and-drop crossword slide: it inflates its layout into the given ConstraintLayout,
 * builds a grid of fixed-letter cells and empty drop cells from CrosswordCalculations, and fills a
 * second grid with draggable letter tiles. A drop runs through the lazily built drag listener into
 * crosswordDragViews, which moves or swaps the letter views and writes each placement into
 * crosswordAnswer. That matrix is indexed as [y][x], and getAnswer validates it against the
 * crossword's elements. bindSlide must run before any other binding or answer call, because it
 * creates the calculations and the empty answer. showAnswerResults then blocks further input,
 * colours the placed letters and draws a result icon for each word.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.crossword

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.core.view.children
import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.consumer.ShowAnswerSlideActions
import de.dortevo.university.consumerkit.log.ConsumerLog
import de.dortevo.university.consumerkit.slide.InteractiveSlideHelper
import de.dortevo.university.consumerkit.slide.ShowAnswerSlide
import de.dortevo.university.consumerkit.slide.common.Coordinate
import de.dortevo.university.consumerkit.slide.dragdrop.dragViewToParent
import de.dortevo.university.consumerkit.slide.dragdrop.getDragListener
import de.dortevo.university.consumerkit.slide.dragdrop.getTouchListener
import de.dortevo.university.consumerkit.slide.dragdrop.switchViewParents
import de.dortevo.university.consumerkit.util.Image
import de.dortevo.university.consumerkit.util.Text
import de.dortevo.university.consumerkit.util.media.SlideAudioPlayerImpl
import de.dortevo.university.consumerkit.util.removeAnimatorAndListeners
import de.dortevo.university.consumerkit.util.slidelifecycle.SlideLifecycleListener
import de.dortevo.university.consumerkit.validation.CrosswordAnswerValidation
import java.util.Date
import kotlin.math.max
import kotlin.math.min

/**
 * Slide view holder whose answer is a list of rows, each holding a letter string or null for an
 * unfilled cell.
 */
class DragDropCrosswordViewHolder(
        private val parentLayout: ConstraintLayout,
        override val content: DragDropCrosswordContent
) : BaseViewHolder<DragDropCrosswordContent, List<List<String?>>>, ShowAnswerSlide {
    private val context: Context = parentLayout.context
    private val resources: Resources = context.resources
    /**
     * Answer matrix indexed [row = y][column = x]. bindSlide replaces it, and only fixed-letter
     * cells start non-null.
     */
    private var crosswordAnswer: ArrayList<ArrayList<String?>> = arrayListOf()

    private val audioPlayer by lazy { SlideAudioPlayerImpl(context) }
    /**
     * In this class the map is only read and cleared in onDestroy, which strips the animators and
     * listeners from each view it holds.
     */
    private val mapOfViewsAnimating by lazy { mutableMapOf<Int, View>() }

    /**
     * Initializers and init blocks run in declaration order, so this inflation happens before the
     * findViewById lookups declared below. Moving it after them would make those lookups run
     * against an empty parent.
     */
    init {
        View.inflate(
                context,
                R.layout.consumer_kit_drag_drop_crossword_landscape,
                parentLayout)
    }

    /**
     * Assigned in bindSlide. Any bind, result or answer-building path that runs before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var crosswordCalculations: CrosswordCalculations

    private val touchListener by lazy {
        getTouchListener()
    }
    /**
     * Wires the shared drag helper to this slide: dropped views get cell-filling layout params,
     * the actual move is crosswordDragViews, and updateAnswer records the letter once the drag
     * finishes.
     */
    private val dragListener by lazy {
        getDragListener(
                dragViewLayoutParams = { view -> getLayoutParams(view) },
                onDragFinished = { view -> updateAnswer(view) },
                dragViewsFunction = { draggedView, viewToDrag, viewLayoutParams -> crosswordDragViews(draggedView, viewToDrag, viewLayoutParams) }
        )
    }

    /**
     * Pausing only releases audio. Destroying also clears the animation state of every tracked
     * view.
     */
    override fun getSlideLifecycleListener(): SlideLifecycleListener {
        return object : SlideLifecycleListener {
            override fun onSlidePause() {
                audioPlayer.release()
            }

            override fun onSlideResume() {
                super.onSlideResume()
            }

            override fun onDestroy() {
                audioPlayer.release()
                mapOfViewsAnimating.forEach { (_, view) ->
                    view.removeAnimatorAndListeners()
                }
                mapOfViewsAnimating.clear()
            }
        }
    }

    private val imageViewHintList = listOf(
            parentLayout.findViewById<ImageView>(R.id.firstHintImage),
            parentLayout.findViewById<ImageView>(R.id.secondHintImage),
            parentLayout.findViewById<ImageView>(R.id.thirdHintImage)
    )
    private val textViewHintList = listOf(
            parentLayout.findViewById<TextView>(R.id.firstHintText),
            parentLayout.findViewById<TextView>(R.id.secondHintText),
            parentLayout.findViewById<TextView>(R.id.thirdHintText)
    )

    private val textViewFeedbackList = listOf(
            parentLayout.findViewById<TextView>(R.id.firstFeedbackTextView),
            parentLayout.findViewById<TextView>(R.id.secondFeedbackTextView),
            parentLayout.findViewById<TextView>(R.id.thirdFeedbackTextView)
    )

    private val crosswordGrid: GridLayout = parentLayout.findViewById(R.id.crosswordGrid)
    private val lettersGrid: GridLayout = parentLayout.findViewById(R.id.lettersGrid)
    private val gridGuidelineStart: Guideline = parentLayout.findViewById(R.id.verticalGuidelineStart)
    private val gridGuidelineEnd: Guideline = parentLayout.findViewById(R.id.verticalGuidelineEnd)

    override val interactiveSlideHelper = InteractiveSlideHelper()

    /**
     * The order matters: createEmptyAnswer asks the calculations which cells are fixed, and
     * bindContent reads the grid counts and draggable letters from them.
     */
    override fun bindSlide() {
        crosswordCalculations = CrosswordCalculations(content.crossword)

        crosswordAnswer = createEmptyAnswer(content.crossword)

        bindContent(content)
    }

    override fun showAnswerResults() {
        bindAnswerResults()
    }

    /**
     * Validation runs against the matrix as it is when this is called. It yields both the
     * correctness flag and the score stored in the Answer.
     */
    override fun getAnswer(): Answer<List<List<String?>>> {
        val quizValidation = CrosswordAnswerValidation(
                correctData = content.crossword.elements,
                answerData = crosswordAnswer
        )

        return Answer(
                slideId = content.slideId,
                answer = crosswordAnswer,
                answeredAt = Date(),
                isCorrect = quizValidation.isAnswerValid(),
                score = quizValidation.answerScore()
        )
    }

    override fun isContentValidationBroken(): Boolean {
        return DragDropCrosswordContentValidation(content).isValidationBroken()
    }

    override fun setSlideActionsListener(actions: ShowAnswerSlideActions) {
        interactiveSlideHelper.checkAnswerStateListener = actions.checkAnswerStateListener
    }

    override fun canParentPlayResultAudio(): Boolean {
        return super.canParentPlayResultAudio()
    }

    /**
     * The layout value "WITH_IMAGE" selects image hints, and any other value falls back to text
     * hints. Sizing comes last because it resizes the children that the two bind calls have just
     * added.
     */
    private fun bindContent(content: DragDropCrosswordContent) {
        when (content.properties.layout) {
            "WITH_IMAGE" -> bindImages(content)
            else -> bindTextHints(content)
        }
        bindLettersToDrag(crosswordCalculations.draggableCharacters)
        bindCrossword()

        updateItemSize()
    }

    /**
     * The counts are set before any cell is added, and removeAllViews lets a repeated bind start
     * from an empty grid. The first callback handles fixed letters and the second handles open
     * cells.
     */
    private fun bindCrossword() = crosswordGrid.run {
        columnCount = crosswordCalculations.gridColumnCount
        rowCount = crosswordCalculations.gridRowCount
        removeAllViews()

        crosswordCalculations.iterateCrosswordLetters(
                { letter, x, y, description ->
                    bindCrosswordFixedLetter(letter, x, y, description)
                },
                { x, y, description ->
                    bindCrosswordEmptyView(x, y, description)
                }
        )
    }

    /**
     * Fixed cells get no drag listener, so they never accept drops. Child 0 is the description and
     * child 1 is the letter, even when the description is blank.
     */
    private fun bindCrosswordFixedLetter(letter: String,
                                         x: Int,
                                         y: Int,
                                         description: String) {
        View.inflate(
                crosswordGrid.context,
                R.layout.consumer_kit_layout_crossword_linear_with_text,
                crosswordGrid
        )

        // View.inflate with a root attaches the new view and returns the root, so the new cell is
        // read back as the grid's last child.
        val layout = crosswordGrid.getChildAt(crosswordGrid.childCount - 1) as FrameLayout

        // x selects the column and y selects the row, matching the [y][x] indexing of
        // crosswordAnswer.
        val layoutParams = GridLayout.LayoutParams().apply {
            columnSpec = GridLayout.spec(x)
            rowSpec = GridLayout.spec(y)
        }

        layout.layoutParams = layoutParams
        // The tag's coordinates and flags are what updateAnswer, showWordsAnswer and
        // updateCorrectTextColor use to map a view back to its cell.
        layout.tag = CrosswordItemViewTag(x, y, description.isNotBlank(), true)
        layout.setBackgroundResource(R.drawable.consumer_kit_shape_rectangle_dark)

        val descriptionTextView = layout.getChildAt(0) as TextView
        descriptionTextView.text = description

        val letterView = layout.getChildAt(1) as TextView
        letterView.text = letter
    }

    /**
     * Open cells are the only drop targets. Each one gets a generated id and the shared drag
     * listener.
     */
    private fun bindCrosswordEmptyView(xPosition: Int,
                                       yPosition: Int,
                                       description: String) {
        View.inflate(
                crosswordGrid.context,
                R.layout.consumer_kit_layout_empty_grey,
                crosswordGrid
        )

        val layout = crosswordGrid.getChildAt(crosswordGrid.childCount - 1) as FrameLayout

        val layoutParams = GridLayout.LayoutParams().apply {
            columnSpec = GridLayout.spec(xPosition)
            rowSpec = GridLayout.spec(yPosition)
        }

        layout.layoutParams = layoutParams
        layout.id = View.generateViewId()
        layout.setOnDragListener(dragListener)
        // hasDescription decides later whether a dropped letter sits at child 1 or child 0 of this
        // cell.
        layout.tag = CrosswordItemViewTag(xPosition, yPosition, description.isNotBlank(), false)

        val descriptionTextView = layout.getChildAt(0) as TextView

        if (description.isNotBlank()) {
            descriptionTextView.text = description
        } else {
            // Removing the blank description makes a dropped letter child 0. This is why the code
            // that reads letters picks the child index from hasDescription.
            layout.removeView(descriptionTextView)
        }
    }

    /**
     * Because the grid is emptied first, each freshly inflated tile is the child at its own index.
     * Every tile gets a generated id and the shared touch listener that starts a drag.
     */
    private fun bindLettersToDrag(lettersToDrag: List<String>) {
        lettersGrid.removeAllViews()
        lettersGrid.rowCount = getLettersRowCount()

        lettersToDrag.forEachIndexed { index, letter ->
            View.inflate(
                    lettersGrid.context,
                    R.layout.consumer_kit_layout_crossword_text_view,
                    lettersGrid
            )

            val textView = lettersGrid.getChildAt(index) as TextView
            textView.id = View.generateViewId()
            textView.text = letter
            textView.setOnTouchListener(touchListener)
        }
    }

    /**
     * Sizing needs the guideline positions and the grid height, so it waits for the first layout
     * pass when needed. The listener removes itself and therefore runs only once.
     */
    private fun updateItemSize() {
        if (!crosswordGrid.isLaidOut) {
            crosswordGrid.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    crosswordGrid.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    updateGridItemSize()
                }
            })
        } else {
            updateGridItemSize()
        }
    }

    /**
     * The width is the distance between the guidelines minus the spacing on both sides. The
     * smaller of width and height is divided by the larger of the column and row counts, then
     * capped. Example: width 900, height 600, 10 columns and 6 rows give 600 / 10 = 60 px, unless
     * the letter-size dimension is smaller.
     */
    private fun updateGridItemSize() {
        val predictedGridWidth = (gridGuidelineEnd.x - gridGuidelineStart.x).toInt() -
                (resources.getDimensionPixelSize(R.dimen.consumer_kit_global_spacing_s) * 2)
        val predictedGridHeight = crosswordGrid.height
        val newItemSize = min(
                predictedGridWidth,
                predictedGridHeight).div(
                max(crosswordCalculations.gridColumnCount, crosswordCalculations.gridRowCount)).let { newItemSize ->
            newItemSize.toInt().coerceAtMost(resources.getDimensionPixelSize(R.dimen.consumer_kit_drag_drop_letter_size))
        }

        crosswordGrid.children.forEach { view ->
            val layoutParams = view.layoutParams as GridLayout.LayoutParams
            layoutParams.width = newItemSize
            layoutParams.height = newItemSize
            view.layoutParams = layoutParams
        }

        // Tiles get the same size as the crossword cells, so a dropped letter exactly fills a
        // cell.
        lettersGrid.children.forEach { view ->
            val layoutParams = view.layoutParams as GridLayout.LayoutParams
            layoutParams.width = newItemSize
            layoutParams.height = newItemSize
            view.layoutParams = layoutParams
        }

        // Switching the grid to wrap-within-constraints lets it shrink around the resized cells.
        ConstraintSet().apply {
            clone(parentLayout)
            constrainDefaultHeight(crosswordGrid.id, ConstraintSet.MATCH_CONSTRAINT_WRAP)
            constrainDefaultWidth(crosswordGrid.id, ConstraintSet.MATCH_CONSTRAINT_WRAP)
            applyTo(parentLayout)
        }
    }

    /**
     * Text hints are hidden. Image slots beyond the list's length, or all of them when the list is
     * null, keep their current state.
     */
    private fun bindImages(content: DragDropCrosswordContent) {
        textViewHintList.forEach { view ->
            view.visibility = View.INVISIBLE
        }

        imageViewHintList.forEachIndexed { index, view ->
            content.imageList?.getOrNull(index)?.let { imageData ->
                Image.loadTo(
                        imageData = imageData,
                        imageView = view
                )
            }
        }
    }

    /**
     * The mirror of bindImages: image hints are hidden, and up to three text hints are filled by
     * index.
     */
    private fun bindTextHints(content: DragDropCrosswordContent) {
        imageViewHintList.forEach { view ->
            view.visibility = View.INVISIBLE
        }

        textViewHintList.forEachIndexed { index, textView ->
            content.textHintList?.getOrNull(index)?.let { textData ->
                Text.setText(
                        text = textData,
                        textView = textView
                )
            }
        }
    }

    /**
     * Blockers over both grids stop further drags before the results are drawn.
     */
    private fun bindAnswerResults() {
        interactiveSlideHelper.addClickBlockerAboveView(crosswordGrid, parentLayout)
        interactiveSlideHelper.addClickBlockerAboveView(lettersGrid, parentLayout)

        val answerResults = crosswordCalculations.getCrosswordAnswerResult(crosswordAnswer)

        updateCorrectTextColor(answerResults.correctLettersList)

        showWordsAnswer(answerResults.correctWords)
    }

    /**
     * For each leading letter, the loop finds the grid cell at its position. The word counts as
     * found when some entry in correctWords has an equal word string, which is a case-sensitive
     * match.
     */
    private fun showWordsAnswer(correctWords: List<LeadingLetter>) {
        crosswordCalculations.leadingLetters.forEach { leadingLetter ->
            crosswordGrid.children.forEach { view ->
                val viewTag = view.tag as? CrosswordItemViewTag

                if (viewTag != null) {
                    if (viewTag.x == leadingLetter.xPosition && viewTag.y == leadingLetter.yPosition) {
                        val isWordFound = correctWords.any { word -> word.word.equals(leadingLetter.word) }

                        addWordAnswer(
                                foundLetterView = view,
                                leadingLetter = leadingLetter,
                                isWordFound = isWordFound
                        )

                        if (!isWordFound) {
                            showFeedbackOnHint(leadingLetter.word)
                        }
                    }
                }
            }
        }
    }

    /**
     * Pairs feedback view i with content.crossword.leadingLetters[i]. It expects at least as many
     * leading letters as there are feedback views, and it matches words case-sensitively.
     */
    private fun showFeedbackOnHint(wrongWord: String) {
        textViewFeedbackList.forEachIndexed { index, textView ->
            content.crossword.leadingLetters[index].word.let { foundWord ->
                if (foundWord.equals(wrongWord, false)) {
                    textView.text = foundWord
                    textView.visibility = View.VISIBLE

                    // The shift is added to the view's current y, and a warning icon is then
                    // placed at its start.
                    textView.y += resources.getDimensionPixelSize(R.dimen.consumer_kit_code_6)

                    interactiveSlideHelper.addResultImageOnStartCenterWithY(
                            nextToView = textView,
                            iconRes = R.drawable.consumer_kit_ic_warning,
                            marginStart = resources.getDimensionPixelSize(R.dimen.consumer_kit_code_2)
                    )
                }
            }
        }
    }

    /**
     * Positions are converted to parentLayout coordinates by adding the grid's left and top to the
     * cell's own offsets. Example for "→": a cell left of 120, grid left of 40 and cell size of 60
     * give xAdjusted = 100. With an offset of 8, x = 100 + (60 − 8) × 0.5 = 126.
     */
    private fun addWordAnswer(foundLetterView: View,
                              leadingLetter: LeadingLetter,
                              isWordFound: Boolean) {
        val crosswordItemSize = foundLetterView.width

        // The icon sits one cell before the first letter, in the word's direction
        val xAdjusted = if (leadingLetter.direction == "\u2192") {
            foundLetterView.left + crosswordGrid.left - crosswordItemSize
        } else {
            foundLetterView.left + crosswordGrid.left
        }

        val yAdjusted = if (leadingLetter.direction == "\u2193") {
            foundLetterView.top + crosswordGrid.top - crosswordItemSize
        } else {
            foundLetterView.top + crosswordGrid.top
        }

        val iconView = ImageView(context).apply {
            id = View.generateViewId()
        }

        // A found word gets the correct icon, and any other word gets the wrong icon.
        val iconResult = if (isWordFound) R.drawable.consumer_kit_ic_correct else R.drawable.consumer_kit_ic_wrong
        val offset = resources.getDimensionPixelSize(R.dimen.consumer_kit_global_spacing_s)

        // For a direction other than the two arrows, neither branch runs and x and y stay unset.
        if (leadingLetter.direction == "\u2192") {
            iconView.x = xAdjusted + ((crosswordItemSize - offset) * 0.5f)
            iconView.y = yAdjusted.toFloat()
        } else if (leadingLetter.direction == "\u2193") {
            iconView.x = xAdjusted.toFloat()
            iconView.y = yAdjusted + ((crosswordItemSize - offset) * 0.5f)
        }
        iconView.scaleType = ImageView.ScaleType.CENTER
        iconView.setImageResource(iconResult)

        parentLayout.addView(iconView)

        // The icon is sized to one cell and anchored at the parent's top-left corner, so the x and
        // y set above act as offsets from that corner.
        ConstraintSet().apply {
            clone(parentLayout)
            constrainWidth(iconView.id, crosswordItemSize)
            constrainHeight(iconView.id, crosswordItemSize)
            connect(iconView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(iconView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            applyTo(parentLayout)
        }
    }

    /**
     * Fixed letters count as part of a word but resolve to a null letter view, so they are never
     * recoloured. In an open cell with no letter, the child lookup returns null and the cell is
     * skipped too.
     */
    private fun updateCorrectTextColor(coordinateList: List<Coordinate>) {
        crosswordGrid.children.forEach { view ->
            (view.tag as? CrosswordItemViewTag)?.let { crosswordItemViewTag ->
                val isPartOfTheWord =
                        crosswordItemViewTag.isFixedLetter || coordinateList.any { coordinate ->
                            crosswordItemViewTag.x == coordinate.x && crosswordItemViewTag.y == coordinate.y
                        }
                val layout = view as FrameLayout
                val letterView = if (!crosswordItemViewTag
                                .isFixedLetter) {
                    val textView = if (crosswordItemViewTag.hasDescription) {
                        layout.getChildAt(1)
                    } else layout.getChildAt(0)
                    textView as? TextView
                } else null

                // Letters at a coordinate in the correct list turn green, and all other placed
                // letters turn dark red.
                val textColor = if (isPartOfTheWord) {
                    R.color.consumer_kit_green
                } else R.color.consumer_kit_dark_red
                letterView?.setTextColor(ContextCompat.getColor(context,
                        textColor))
            }
        }
    }

    /**
     * Uses 70% of the display height divided by the tile size plus padding. Example: 2000 px of
     * height with 100 + 20 px per tile gives 1400 / 120 = 11.67, truncated to 11 rows.
     */
    private fun getLettersRowCount(): Int {
        return ((resources.displayMetrics.heightPixels * 0.70) /
                (resources.getDimensionPixelSize(R.dimen.consumer_kit_shape_letter_size) +
                        resources.getDimensionPixelSize(R.dimen.consumer_kit_grid_letter_padding))).toInt()
    }

    // Fixed letters are pre-filled, every other cell stays null until a letter is dropped on it
    private fun createEmptyAnswer(crossword: Crossword): ArrayList<ArrayList<String?>> {

        val answer = arrayListOf<ArrayList<String?>>()

        crossword.elements.indices.forEach { row ->
            val answerRow = arrayListOf<String?>()
            // Columns iterate the row's own indices, so each answer row has as many entries as
            // that row has columns.
            crossword.elements[row].indices.forEach { index ->
                if (crosswordCalculations.isLetterFixedCharacter(x = index, y = row)) {
                    // A fixed cell's element is expected to be non-null. A null element here
                    // throws.
                    answerRow.add(crossword.elements[row][index]!!)
                } else answerRow.add(null)
            }

            answer.add(answerRow)
        }

        return answer
    }

    /**
     * Only letters sitting inside a crossword cell, whose parent is a FrameLayout, are recorded.
     * Tiles back in the letter grid have a GridLayout parent and are ignored. Their text is stored
     * at [y][x] from the cell tag.
     */
    private fun updateAnswer(view: View) {
        if (view is TextView) {
            if (view.parent is FrameLayout) {
                with(view.text.toString()) {
                    val parentLayout = view.parent as FrameLayout
                    val crosswordItemViewTag = parentLayout.tag as CrosswordItemViewTag
                    val xPosition = crosswordItemViewTag.x
                    val yPosition = crosswordItemViewTag.y
                    crosswordAnswer[yPosition][xPosition] = this
                }
            }
        }
    }

    /**
     * Clears the cell a letter is leaving. A null tag, for a letter coming from the pool, does
     * nothing.
     */
    private fun updateAnswerToNull(crosswordItemViewTag: CrosswordItemViewTag?) {
        if (crosswordItemViewTag != null) {
            val xPosition = crosswordItemViewTag.x
            val yPosition = crosswordItemViewTag.y
            crosswordAnswer[yPosition][xPosition] = null
        }
    }

    /**
     * Inside a cell a letter fills it completely. Any other parent gets wrap-content params and a
     * log entry.
     */
    private fun getLayoutParams(view: View): LayoutParams {
        return if (view.parent is FrameLayout) {
            FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
            )
        } else {
            ConsumerLog.i("Unknown layoutParams requested for drag drop parent view.")
            LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
            )
        }
    }

    /**
     * viewToDrag is the drop target cell. Its current letter is child 1 or child 0, depending on
     * whether the cell kept its description.
     */
    private fun crosswordDragViews(draggedView: View,
                                   viewToDrag: ViewGroup,
                                   viewLayoutParams: ((View) -> LayoutParams)?) {
        val draggedParentCrosswordItem = viewToDrag.tag as CrosswordItemViewTag
        val letterDraggedIn = if (draggedParentCrosswordItem.hasDescription) {
            viewToDrag.getChildAt(1)
        } else {
            viewToDrag.getChildAt(0)
        }

        // Captured before the move, so a displaced letter can take over the dragged view's former
        // params.
        val initialLayoutParams = draggedView.layoutParams

        // When the target is occupied, the two letters swap parents. Both updates run after the
        // switch because updateAnswer reads the new parent's tag, and a letter swapped back into
        // the pool is skipped. When the target is empty, the source cell is cleared first and the
        // letter then moves in.
        if (letterDraggedIn != null) {
            switchViewParents(
                    viewToReplace = letterDraggedIn,
                    viewToDrag = draggedView
            )
            updateAnswer(letterDraggedIn)
            updateAnswer(draggedView)
        } else {
            val tag = (draggedView.parent as? ViewGroup)?.tag
            updateAnswerToNull(tag as? CrosswordItemViewTag)
            dragViewToParent(
                    viewToDrag = draggedView,
                    parentResult = viewToDrag
            )
        }

        // The dragged letter gets params suited to its new parent, and the displaced letter
        // inherits the params the dragged view had before.
        viewLayoutParams?.let { getLayoutParams ->
            draggedView.layoutParams = getLayoutParams.invoke(draggedView)
        }

        letterDraggedIn?.layoutParams = initialLayoutParams

        // Each completed drop reports a user action to the helper.
        interactiveSlideHelper.invokeUserFirstAction()
    }
}
