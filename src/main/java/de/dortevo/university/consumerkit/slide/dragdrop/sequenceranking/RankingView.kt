package de.dortevo.university.consumerkit.slide.dragdrop.sequenceranking

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.START
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.core.content.ContextCompat
import androidx.core.view.forEach
import androidx.core.view.forEachIndexed
import androidx.core.view.get
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.log.ConsumerLog
import de.dortevo.university.consumerkit.slide.InteractiveSlideHelper
import de.dortevo.university.consumerkit.slide.dragdrop.constrainViewAtColumnPosition
import de.dortevo.university.consumerkit.slide.dragdrop.switchViewParents
import de.dortevo.university.consumerkit.util.applyColorFilterIn
import de.dortevo.university.consumerkit.util.setBackgroundCompat
import de.dortevo.university.consumerkit.util.setTextColorCompat

@SuppressLint("UseCompatTextViewDrawableXml")
class RankingView(
    private val interactiveSlideHelper: InteractiveSlideHelper,
    parentLayout: ConstraintLayout
) : SequenceRanking(parentLayout) {

    private val indexMarginStart = resources.getDimensionPixelSize(R.dimen.consumer_kit_sort_words_index_margin_start)

    override fun bind(mixedInput: List<Pair<String, Int>>, fixedItems: List<Pair<String, Int>>) {
        // Words start inside the destination slots, so the separate source list is hidden.
        scrollViewSource.visibility = View.GONE
        // Every slot gets a container, so the slot count is the fixed items plus the words still
        // to be placed.
        buildViewsSequence(mixedInput.size + fixedItems.size)
        bindSequence(containerDestinationGroup, mixedInput, fixedItems)
        bindNumbers(containerDestinationGroup)
        setListeners()
        // The scroll-children map is refreshed after the next layout pass, once the containers
        // have positions.
        containerDestinationGroup.post {
            updateMapOfScrollChildren(containerDestinationGroup)
        }
    }

    /**
     * Each destination container holds at most one text view, so a drop swaps the dragged view
     * with the one already there.
     */
    override fun moveViews(dragView: View, dragDestinationLayout: ViewGroup, dragYPosition: Float) {
        // DragDestinationLayout is group ViewGroup
        val viewToReplace = dragDestinationLayout.getChildAt(0)
        if (viewToReplace != null)
            switchViewParents(viewToReplace, dragView)
        else
            ConsumerLog.e("Unwanted behaviour, viewToReplace = null", "DRAG_DROP")
        // The first-action callback fires on every drop, even when nothing was swapped.
        interactiveSlideHelper.invokeUserFirstAction()
    }

    override fun showAnswerResult(content: DragDropSequenceRankingContent) {
        super.showAnswerResult(content)
        // The start margin is widened before the result signs are added, so the signs have room
        // beside the numbers.
        updateContainerMarginStart()
        checkGroupAnswer(containerDestinationGroup, content.sentences)
        // The hint with the expected order is shown only for a wrong answer.
        if (!getAnswer(content)) {
            showHintAnswer(content.sentences)
        }
    }

    /**
     * Build the amount of sequence listed according to destinationSize
     * At the first time ensures that the container of dropping area has bottom padding
     * Then add a multiple sequence views with and set layout constraints
     *
     * @destinationSize the numbers of the input text to be listed as areas to be filled
     */
    private fun buildViewsSequence(destinationSize: Int) {
        // At the first time
        containerDestinationGroup.setPadding(0, 0, 0, itemMargin)

        repeat(destinationSize) {
            val container = itemContainer
            containerDestinationGroup.addView(container)
            containerViews.add(container)
            constrainViewAtColumnPosition(
                parent = containerDestinationGroup,
                newViewId = container.id,
                newViewIndex = it,
                marginStart = indexMarginStart,
                marginTop = itemMargin,
                marginEnd = itemMargin,
            )
        }
    }

    /**
     * Bind text input and set drag listener
     * If the destination can be filled, then it will by the fixedInput
     *
     * @fixedInput the numbers of the input text to be added instantly to the view destination
     * fixedInput text will not be changed and the dash-border color will will not be added
     *
     * @destinationGroup the parent layout of the destination area
     * @wordsList the remaining text input to be inflated at the views sequence
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun bindSequence(
        destinationGroup: ConstraintLayout,
        wordsList: List<Pair<String, Int>>,
        fixedInput: List<Pair<String, Int>>
    ) {
        fixedInput.forEach {
            // The second value of a fixed item is a slot index among the containers, so it must be
            // in range and distinct. Fixed items are placed before the loop below, so their slots
            // are no longer empty there.
            val destinationItem = destinationGroup.get(it.second) as ConstraintLayout
            // Add the text view to the destination layout
            val fixed = addTextView(destinationItem, it.first)

            fixed.setBackgroundCompat(R.drawable.consumer_kit_shape_rectangle_corner_dark)
            fixed.setTextColorCompat(R.color.consumer_kit_dark_color)
            fixed.setTextIsSelectable(true)
        }

        // The remaining words fill only the empty areas, in order
        var wordIndex = 0
        destinationGroup.forEach { view ->
            val destinationItem = view as ConstraintLayout
            // Only empty slots take a word, in order. With distinct fixed indices, the empty slots
            // equal the mixed input size, so wordIndex stays in range.
            if (destinationItem.childCount == 0) {
                // Only drop into this area if empty
                // which will be filled by user action
                destinationItem.setOnDragListener(dragListener)
                destinationItem.setBackgroundCompat(R.drawable.consumer_kit_shape_rectangle_dash_corner_blue)

                val source = addTextView(destinationItem, wordsList[wordIndex].first)
                source.setTextColorCompat(R.color.consumer_kit_blue)
                source.setOnTouchListener(touchListener)
                destinationItem.setOnDragListener(dragListener)
                wordIndex++
            }
        }
    }

    /**
     * Build the number indicator for the order of the drag drop sequence ordering.
     * Use the height of each view and add the index view beside it, centered vertically.
     *
     * The index views are kept in numberViews in the same order as the views.
     *
     * @parent the drag drop area layout, that filled with views of sequences
     */
    private fun bindNumbers(parent: ConstraintLayout) {
        // Clearing keeps a repeated bind from leaving stale entries, so numberViews[i] still
        // matches container i.
        numberViews.clear()
        val indexTextMargin = resources.getDimensionPixelSize(R.dimen.consumer_kit_code_6)
        val dark = ContextCompat.getColor(context, R.color.consumer_kit_dark_color)

        parent.forEachIndexed { index, view ->
            View.inflate(context, R.layout.consumer_kit_layout_drag_drop_sequence_index_hint, parent)
            // Inflating with a parent attaches the view and returns the parent, so the new index
            // view is the last child.
            val textView = parent.getChildAt(parent.childCount - 1) as TextView
            // A fresh id lets the constraints below refer to this view.
            textView.id = View.generateViewId()
            textView.text = resources.getString(R.string.consumer_kit_order_text, index + 1)
            textView.setTextColor(dark)

            // Add constraint set
            val numberViewId = textView.id
            val constraintSet = ConstraintSet()
            constraintSet.clone(parent)
            constraintSet.constrainWidth(numberViewId, ViewGroup.LayoutParams.WRAP_CONTENT)
            // The index view takes the item's height and is tied to its top and bottom, so it
            // lines up with its item.
            constraintSet.constrainHeight(numberViewId, view.height)
            constraintSet.connect(numberViewId, END, view.id, START, indexTextMargin)
            constraintSet.connect(numberViewId, TOP, view.id, TOP)
            constraintSet.connect(numberViewId, BOTTOM, view.id, BOTTOM)
            constraintSet.applyTo(parent)

            numberViews.add(textView)
        }
    }

    /**
     * Check for the drop sequence order within the whole sentence
     *
     * Get the destination, layout for both search and output
     * It is required to match the children view color to match the
     * result states as it should be....
     *
     * Once it finds a mismatch a red sign will be added centered vertically,
     * And turn to the green otherwise.
     *
     * @parent the destination area filled with text views
     * @wordsList the complete sentence
     */
    private fun checkGroupAnswer(parent: ConstraintLayout, wordsList: List<String>) {
        val green = ContextCompat.getColor(context, R.color.consumer_kit_green)
        val dark = ContextCompat.getColor(context, R.color.consumer_kit_dark_color)
        val red = ContextCompat.getColor(context, R.color.consumer_kit_dark_red)
        val indicatorMargin =
            resources.getDimensionPixelSize(R.dimen.consumer_kit_code_6)

        parent.forEachIndexed { index, view ->
            val inputContainer: ViewGroup = view as? ViewGroup ?: return@forEachIndexed
            // A slot without a text view is skipped and gets no sign.
            val input: TextView = inputContainer.getChildAt(0) as? TextView ?: return@forEachIndexed
            // Removing the touch listener stops further dragging once results are shown.
            input.setOnTouchListener(null)
            input.setTextColor(dark)

            val inputWord = input.text.toString()
            val resultSign: Int
            if (wordsList[index] == inputWord) {
                resultSign = R.drawable.consumer_kit_ic_correct
                input.background?.applyColorFilterIn(green)
            } else {
                resultSign = R.drawable.consumer_kit_ic_wrong
                input.background?.applyColorFilterIn(red)
            }

            interactiveSlideHelper.addResultImageOnStartCenter(
                numberViews[index],
                resultSign,
                indicatorMargin
            )
        }
    }

    /**
     * Update the margin at the start of the drop views,
     * So the views at the right have been adjusted nicely
     * after the incorrect and correct sign have been added.
     * It should be done for each single view separately.
     */
    private fun updateContainerMarginStart() {
        containerViews.forEach {
            val parent = it.parent as ConstraintLayout
            val constraintSet = ConstraintSet()
            constraintSet.clone(parent)
            constraintSet.connect(
                it.id,
                START,
                PARENT_ID,
                START,
                indexMarginStart + feedbackMarginStart
            )
            constraintSet.applyTo(parent)
        }
    }

    /**
     * Extract the answer from the origin source
     * And add it to the interactive slide as a hint content
     *
     * @sentences list of the expected answer
     */
    @Suppress("MagicNumber")
    private fun showHintAnswer(sentences: List<String>) {
        // Scroll the destination back to the top
        scrollViewDestination.scrollY = 0

        // For sentences ["a", "b"], this builds one line per sentence: the order text for 1
        // followed by "a", then the order text for 2 followed by "b". trim() then drops the final
        // newline.
        var hintContent = ""
        sentences.forEachIndexed { index, s ->
            hintContent += "${resources.getString(R.string.consumer_kit_order_text, index + 1)} $s\n"
        }

        val hint = addTextView(containerDestinationGroup, hintContent.trim())

        val yellow = ContextCompat.getColor(context, R.color.consumer_kit_yellow)
        hint.background?.applyColorFilterIn(yellow)
        hint.setTextColorCompat(R.color.consumer_kit_dark_color)
        hint.setTextIsSelectable(true)

        val resultSize = resources.getDimensionPixelSize(R.dimen.consumer_kit_code_6)
        val textMargin = resources.getDimensionPixelSize(R.dimen.consumer_kit_ranking_hint_margin_start)

        val constraintSet = ConstraintSet()
        constraintSet.clone(containerDestinationGroup)
        constraintSet.connect(hint.id, TOP, PARENT_ID, TOP, itemMargin)
        constraintSet.connect(hint.id, START, PARENT_ID, START, textMargin)
        constraintSet.connect(hint.id, END, PARENT_ID, END, itemMargin)
        // The first container is attached below the hint, which pushes the whole list down beneath
        // it.
        constraintSet.connect(containerViews[0].id, TOP, hint.id, BOTTOM, itemMargin)
        constraintSet.applyTo(containerDestinationGroup)
        interactiveSlideHelper.addResultImageOnStartCenter(hint, R.drawable.consumer_kit_ic_warning, resultSize)
    }
}
