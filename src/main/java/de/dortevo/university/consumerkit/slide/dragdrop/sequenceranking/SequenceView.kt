/*
 * Builds a drag-and-drop ordering exercise. Words start in numbered slots of a source group and
 * are dragged into the empty slots of a destination group; some destination slots are prefilled
 * with fixed words. bind lays out both columns, fills them and attaches listeners. moveViews then
 * keeps the slots, the numbered placeholders and the answer-check gate in step after each drop.
 * numberViews and containerViews are filled together, so their indexes line up: a slot's position
 * in containerViews is also the position of its number label.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.sequenceranking

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.get
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.slide.InteractiveSlideHelper
import de.dortevo.university.consumerkit.slide.dragdrop.constrainViewAtColumnPosition
import de.dortevo.university.consumerkit.slide.dragdrop.dragViewToParent
import de.dortevo.university.consumerkit.slide.dragdrop.switchViewParents
import de.dortevo.university.consumerkit.util.applyColorFilterIn
import de.dortevo.university.consumerkit.util.setBackgroundCompat
import de.dortevo.university.consumerkit.util.setTextColorCompat

class SequenceView(
        private val interactiveSlideHelper: InteractiveSlideHelper,
        parentLayout: ConstraintLayout
) : SequenceRanking(parentLayout) {

    /**
     * Destination gets one slot per word overall, source one per movable word. The scroll-child
     * maps are refreshed through post so they run after the views just added are attached.
     */
    override fun bind(mixedInput: List<Pair<String, Int>>, fixedItems: List<Pair<String, Int>>) {
        buildViewsSequence(mixedInput.size + fixedItems.size, mixedInput.size)
        bindSequence(containerSourceGroup, containerDestinationGroup, mixedInput, fixedItems)
        setListeners()
        containerSourceGroup.post { updateMapOfScrollChildren(containerSourceGroup) }
        containerDestinationGroup.post { updateMapOfScrollChildren(containerDestinationGroup) }
    }

    override fun moveViews(dragView: View, dragDestinationLayout: ViewGroup, dragYPosition: Float) {
        val dragSourceLayout = dragView.parent as ConstraintLayout
        // A filled target slot swaps contents with the dragged view's slot. An empty one receives
        // the view, and the old source container is handed to removeViewFromParent.
        dragDestinationLayout.getChildAt(0)?.let {
            switchViewParents(it, dragView)
        } ?: run {
            dragViewToParent(dragView, dragDestinationLayout)
            removeViewFromParent(containerSourceGroup, dragSourceLayout)
        }
        containerDestinationGroup.post { updateMapOfScrollChildren(containerDestinationGroup) }
        containerSourceGroup.post { updateMapOfScrollChildren(containerSourceGroup) }
        // Checking is only allowed once every movable word has left the source group, for example
        // after all three of three words are placed.
        if (containerSourceGroup.childCount == 0) {
            interactiveSlideHelper.allowAnswerCheck()
        } else {
            interactiveSlideHelper.blockAnswerCheck()
        }
        // indexOf gives -1 for containers that are not open destination slots, and getOrNull(-1)
        // is null, so only open slots toggle their number label. A slot shows its number only
        // while it is empty.
        numberViews.getOrNull(containerViews.indexOf(dragDestinationLayout))?.let {
            it.visibility = if (dragDestinationLayout.childCount == 0) View.VISIBLE else View.GONE
        }
        numberViews.getOrNull(containerViews.indexOf(dragSourceLayout))?.let {
            it.visibility = if (dragSourceLayout.childCount == 0) View.VISIBLE else View.GONE
        }
    }

    override fun showAnswerResult(content: DragDropSequenceRankingContent) {
        // Colours each destination slot. On a wrong answer, the source area is also replaced by
        // the full correct order.
        super.showAnswerResult(content)
        checkGroupAnswer(containerDestinationGroup, content.sentences)
        if (!getAnswer(content)) {
            showHintAnswer(containerSourceGroup, content.sentences)
        }
    }

    override fun setIsDragging(state: Boolean, view: View) {
        super.setIsDragging(state, view)
        (view.parent as ConstraintLayout).let {
            numberViews.getOrNull(containerViews.indexOf(it))?.let { textView ->
                textView.visibility = if (state) View.VISIBLE else View.GONE
            }
        }
    }

    private fun buildViewsSequence(destinationSize: Int, sourceSize: Int) {
        // Bottom padding keeps the last slot from touching the group's edge.
        containerDestinationGroup.setPadding(0, 0, 0, itemMargin)
        containerSourceGroup.setPadding(0, 0, 0, itemMargin)
        repeat(destinationSize) { index ->
            val itemContainer = itemContainer
            containerDestinationGroup.addView(itemContainer)
            constrainViewAtColumnPosition(containerDestinationGroup, itemContainer.id, index, feedbackMarginStart, itemMargin, itemMargin)

        }
        repeat(sourceSize) { index ->
            val itemContainer = itemContainer
            containerSourceGroup.addView(itemContainer)
            constrainViewAtColumnPosition(containerSourceGroup, itemContainer.id, index, feedbackMarginStart, itemMargin, itemMargin)
        }
    }

    private fun bindSequence(
            sourceParent: ConstraintLayout,
            destinationGroup: ConstraintLayout,
            wordsList: List<Pair<String, Int>>,
            fixedInput: List<Pair<String, Int>>
    ) {
        // Only the text of each mixed pair is used; the word at position i goes into source slot
        // i.
        wordsList.forEachIndexed { index, (word) ->
            val containerLayout = sourceParent[index] as ConstraintLayout
            val itemTextView = addTextView(containerLayout, word)
            itemTextView.setTextColorCompat(R.color.consumer_kit_blue)
            constrainViewAtColumnPosition(sourceParent, itemTextView.id, sourceParent.childCount - 1, feedbackMarginStart, itemMargin, itemMargin)
            containerLayout.setOnDragListener(dragListener)
            itemTextView.setOnTouchListener(touchListener)
        }
        // Here the Int is the destination slot index. Fixed words get no touch listener, so they
        // cannot be dragged.
        fixedInput.forEach { (word, index) ->
            val itemTextView = addTextView(destinationGroup[index] as ConstraintLayout, word)
            itemTextView.setBackgroundCompat(R.drawable.consumer_kit_shape_rectangle_corner_dark)
            itemTextView.setTextColorCompat(R.color.consumer_kit_dark_color)
            itemTextView.setTextIsSelectable(true)
        }
        // The count is taken once, before the loop starts. addIndexHintTextView appends labels to
        // this same group, and those labels are never visited as slots. Only slots still empty
        // after the fixed words are placed become drop targets.
        repeat(destinationGroup.childCount) { index ->
            val containerLayout = destinationGroup.getChildAt(index) as ConstraintLayout
            if (containerLayout.childCount == 0) {
                containerLayout.setOnDragListener(dragListener)
                containerLayout.setBackgroundCompat(R.drawable.consumer_kit_shape_rectangle_dash_corner_blue)
                containerViews.add(containerLayout)
                addIndexHintTextView(containerLayout, index)
            }
        }
    }

    private fun addIndexHintTextView(containerLayout: ConstraintLayout, index: Int) {
        // The label is inflated into the slot's parent, not into the slot itself. That keeps the
        // slot's child count at zero, so the label never occupies the slot's child-0 position.
        val parentLayout = (containerLayout.parent as ConstraintLayout).apply {
            View.inflate(context, R.layout.consumer_kit_layout_drag_drop_sequence_index_hint, this)
        }
        // The freshly inflated label is the parent's last child. It gets a generated id so the
        // ConstraintSet can reference it.
        val itemTextView = (parentLayout.getChildAt(parentLayout.childCount - 1) as TextView).apply {
            id = View.generateViewId()
            // Numbering is 1-based, so the slot at index 0 shows order 1.
            text = resources.getString(R.string.consumer_kit_order_text, index + 1)
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
        }

        ConstraintSet().apply {
            clone(parentLayout)
            constrainWidth(itemTextView.id, ConstraintSet.WRAP_CONTENT)
            // MATCH_CONSTRAINT height, with top and bottom tied to the slot, centres the label
            // vertically over the slot.
            constrainHeight(itemTextView.id, ConstraintSet.MATCH_CONSTRAINT)
            connect(itemTextView.id, ConstraintSet.START, containerLayout.id, ConstraintSet.START)
            connect(itemTextView.id, ConstraintSet.TOP, containerLayout.id, ConstraintSet.TOP)
            connect(itemTextView.id, ConstraintSet.BOTTOM, containerLayout.id, ConstraintSet.BOTTOM)
            applyTo(parentLayout)
        }
        numberViews.add(itemTextView)
    }

    private fun checkGroupAnswer(parent: ConstraintLayout, wordsList: List<String>) {
        val correctColor = ContextCompat.getColor(context, R.color.consumer_kit_green)
        val mistakeColor = ContextCompat.getColor(context, R.color.consumer_kit_dark_red)
        val defaultTextColor = ContextCompat.getColor(context, R.color.consumer_kit_dark_color)
        val resultIconSize = resources.getDimensionPixelSize(R.dimen.consumer_kit_code_6)
        // Slots come before any appended number labels, so a child index matches a position in
        // wordsList. A label is a TextView, not a ViewGroup, so the safe cast skips it before
        // wordsList is indexed.
        repeat(parent.childCount) { index ->
            (parent.getChildAt(index) as? ViewGroup)?.getChildAt(0)?.let { childView ->
                (childView as? TextView)?.let { view ->
                    view.setOnTouchListener(null)
                    view.setTextColor(defaultTextColor)
                    // Fixed words are also compared and marked, because they occupy their slots
                    // like placed words.
                    if ((wordsList[index]) == view.text.toString()) {
                        view.background?.applyColorFilterIn(correctColor)
                        interactiveSlideHelper.addResultImageOnStartCenter(parent.getChildAt(index), R.drawable.consumer_kit_ic_correct, resultIconSize)
                    } else {
                        interactiveSlideHelper.addResultImageOnStartCenter(parent.getChildAt(index), R.drawable.consumer_kit_ic_wrong, resultIconSize)
                        view.background?.applyColorFilterIn(mistakeColor)
                    }
                }
            }
        }
    }

    private fun showHintAnswer(parent: ConstraintLayout, wordsList: List<String>) {
        // The now-empty source area is cleared and reused for the hint.
        parent.removeAllViews()
        // Two sentences give two lines, each an order label followed by its sentence. trim removes
        // the final newline.
        val optimalSentenceSequence = wordsList.foldIndexed("") { index, accumulator, currentSentence ->
            accumulator + resources.getString(R.string.consumer_kit_order_text, index + 1) + " " + currentSentence + "\n"
        }.trim()
        val itemTextView = addTextView(parent, optimalSentenceSequence)
        val color = ContextCompat.getColor(context, R.color.consumer_kit_yellow)
        itemTextView.background?.applyColorFilterIn(color)
        itemTextView.setTextColorCompat(R.color.consumer_kit_dark_color)
        itemTextView.setTextIsSelectable(true)
        ConstraintSet().apply {
            clone(parent)
            connect(itemTextView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, itemMargin)
            connect(itemTextView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, resources.getDimensionPixelSize(R.dimen.consumer_kit_ranking_hint_margin_start))
            connect(itemTextView.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, itemMargin)
            connect(itemTextView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, itemMargin)
            // A vertical bias of 0 pins the hint to the top. A constrained height lets a long hint
            // grow only up to the parent's bounds.
            setVerticalBias(itemTextView.id, 0.0f)
            constrainedHeight(itemTextView.id, true)
            applyTo(parent)
        }
        val resultIconSize = resources.getDimensionPixelSize(R.dimen.consumer_kit_code_6)
        interactiveSlideHelper.addResultImageOnStartCenter(itemTextView, R.drawable.consumer_kit_ic_warning, resultIconSize)
    }
}
