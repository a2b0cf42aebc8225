/*
 * Builds a match-pairs drag-and-drop slide in which each row shows a sentence, a drop slot and a
 * source slot holding a draggable answer, stacked in a ConstraintLayout inside a ScrollView.
 * bindSlide creates the rows and records each one in rowSentenceInfoList, which getAnswer,
 * updateLayout and showAnswerFeedback later read in row order. While the user drags, the drag
 * listener's location callback and the scroll view's own drag listener feed autoScrollView, which
 * animates the scroll in steps of minTouchViewHeight; a scroll-change listener clears the busy
 * flag once the goal is reached. When a drop ends, updateLayout allows the answer check only once
 * every drop slot holds a TextView, and showAnswerResults then blocks clicks and colours each row.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.matchpairs

import android.animation.ObjectAnimator
import android.view.DragEvent
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.consumer.ShowAnswerSlideActions
import de.dortevo.university.consumerkit.log.ConsumerLog
import de.dortevo.university.consumerkit.slide.InteractiveSlideHelper
import de.dortevo.university.consumerkit.slide.ShowAnswerSlide
import de.dortevo.university.consumerkit.slide.dragdrop.getDragListener
import de.dortevo.university.consumerkit.slide.dragdrop.getTouchListener
import de.dortevo.university.consumerkit.slide.dragdrop.OnDragLocationUpdate
import de.dortevo.university.consumerkit.util.applyColorFilterIn
import de.dortevo.university.consumerkit.util.getIntegerLong
import de.dortevo.university.consumerkit.util.setTextColorCompat
import de.dortevo.university.consumerkit.util.slidelifecycle.SlideLifecycleListener
import de.dortevo.university.consumerkit.validation.StringListValidation
import java.util.Date

/**
 * Property initializers and the init block run in textual order, so contentLayout and scrollView
 * are only assigned in init; the listeners declared above touch them only inside lambdas that run
 * later.
 */
class DragDropMatchPairsViewHolder(
    parentLayout: ConstraintLayout,

    override val content: DragDropMatchPairsContent
) : BaseViewHolder<DragDropMatchPairsContent, Boolean>, ShowAnswerSlide {

    private val context = parentLayout.context
    private val resources = context.resources
    /**
     * One entry per row in display order; the order of answerSentenceText values here is the
     * correct order getAnswer validates against.
     */
    private val rowSentenceInfoList = mutableListOf<RowSentenceInfo>()
    private val textStartPadding = resources.getDimensionPixelSize(R.dimen.consumer_kit_code_8)
    private val marginTop = resources.getDimensionPixelSize(R.dimen.consumer_kit_match_pairs_margin_top)
    private val marginSide = resources.getDimensionPixelSize(R.dimen.consumer_kit_global_spacing_s)
    private val marginMiddle = resources.getDimensionPixelSize(R.dimen.consumer_kit_global_spacing_xs)
    private val marginBig = resources.getDimensionPixelSize(R.dimen.consumer_kit_global_spacing_s)
    /**
     * Serves both as each row's minimum height and as the size of the edge zone and step used by
     * auto-scrolling.
     */
    private val minTouchViewHeight = resources.getDimensionPixelSize(R.dimen.consumer_kit_drag_drop_letter_size)
    private val autoScrollDuration = getIntegerLong(context, R.integer.consumer_kit_scroll_animation)
    private val contentLayout: ConstraintLayout
    private val scrollView: ScrollView
    /**
     * Lazy, so the shared listener is created on first use and reused by every source text view.
     */
    private val touchListener by lazy { getTouchListener({ ConsumerLog.i(it) }) }
    private val dragListener by lazy {
        // A finished drop re-evaluates whether all slots are filled; each reported Y location is
        // handed to autoScrollView.
        getDragListener(onDragFinished = { updateLayout() },
                        logListener = { ConsumerLog.i(it) },
                        dragLocationUpdate = OnDragLocationUpdate { _, locationY -> autoScrollView(locationY) })
    }
    private var autoScrollAnimator: ObjectAnimator? = null
    /**
     * True while a scroll animation runs; autoScrollView and animateAutoScroll ignore new requests
     * until it is cleared.
     */
    private var isAutoScrolling = false
    private var autoScrollGoal = 0
    /**
     * The flag clears only when scrollY lands exactly on autoScrollGoal; if the animation stops
     * short, it stays set until releaseAutoScroll.
     */
    private val onScrollListener = ViewTreeObserver.OnScrollChangedListener {
        if (scrollView.scrollY == autoScrollGoal) {
            isAutoScrolling = false
        }
    }
    /**
     * Accepting DRAG_STARTED keeps the scroll view receiving location events. event.y is offset by
     * scrollY so it matches the content coordinates autoScrollView expects; for example, scrollY
     * 300 and event.y 50 give 350.
     */
    private val onScrollDragListener = View.OnDragListener { _, event ->
        when (event.action) {
            DragEvent.ACTION_DRAG_STARTED -> true
            DragEvent.ACTION_DRAG_LOCATION -> {
                autoScrollView(scrollView.scrollY + event.y.toInt())
                true
            }
            else -> false
        }
    }

    override fun getSlideLifecycleListener(): SlideLifecycleListener {
        return object : SlideLifecycleListener {
            /**
             * Cancels any running scroll animation and detaches the scroll listener registered in
             * bindSlide.
             */
            override fun onDestroy() {
                releaseAutoScroll()
                scrollView.viewTreeObserver.removeOnScrollChangedListener(onScrollListener)
            }
        }
    }

    /**
     * The answer is a single Boolean: answer and isCorrect both carry the validation result.
     */
    override fun getAnswer(): Answer<Boolean> {
        val slideId = content.slideId
        // Empty drop slots are skipped, so this list can be shorter than realOrderStringList. The
        // hard cast in map only sees rows the filter found holding a TextView with text.
        val answerStringList = rowSentenceInfoList
            .filter { !(it.dropLayout.getChildAt(0) as? TextView)?.text.isNullOrEmpty() }
            .map { (it.dropLayout.getChildAt(0) as TextView).text.toString() }
        val realOrderStringList = rowSentenceInfoList.map { it.answerSentenceText }
        val isAnswerValid = StringListValidation(
            correctList = realOrderStringList, inputList = answerStringList
        ).isAnswerValid()

        return Answer(
            slideId = slideId,
            answer = isAnswerValid,
            answeredAt = Date(),
            isCorrect = isAnswerValid
        )
    }

    override fun isContentValidationBroken(): Boolean {
        return DragDropMatchPairsContentValidator(content).isValidationBroken()
    }

    override fun bindSlide() {
        rowSentenceInfoList.clear()
        val paddingBottom = resources.getDimensionPixelSize(R.dimen.consumer_kit_global_spacing_s)
        contentLayout.setPadding(0, 0, 0, paddingBottom)
        // Removing before adding keeps repeated binds from registering the same scroll listener
        // twice.
        scrollView.viewTreeObserver.removeOnScrollChangedListener(onScrollListener)
        scrollView.viewTreeObserver.addOnScrollChangedListener(onScrollListener)
        scrollView.setOnDragListener(onScrollDragListener)

        // With shuffleSentences the row order is randomised; otherwise the content order is kept.
        val orderedSentenceList = when {
            content.shuffleSentences -> content.sentences.shuffled()
            else -> content.sentences
        }
        // A second, independent shuffle decides which answer each row's source slot shows. For
        // example, with answers a, b, c for rows A, B, C, a shuffle of C, A, B puts c, a, b into
        // the source slots.
        val shuffledResultSentenceList = orderedSentenceList.shuffled()
        // With layoutFixedPosition "SENTENCE_START", the sentence comes first and the drop slot
        // second; any other value swaps them.
        orderedSentenceList.forEachIndexed { index, sentencePair ->
            addSentenceViewDraggable(
                sentencePair = sentencePair,
                isDragEnd = content.layoutFixedPosition == "SENTENCE_START",
                alternativePair = shuffledResultSentenceList[index]
            )
        }
    }

    /**
     * Does nothing but log if no rows were bound; otherwise adds click blockers using the first
     * row's drop and source layout ids, then colours every row.
     */
    override fun showAnswerResults() {
        if (rowSentenceInfoList.isEmpty()) {
            ConsumerLog.i("on showAnswerResults rowSentenceViewList is empty")
            return
        }

        // disallow clicks on all the children elements of parent layout
        interactiveSlideHelper.addClickBlockerWithConstraints(
            startId = rowSentenceInfoList[0].dropLayout.id,
            endId = rowSentenceInfoList[0].dropLayout.id,
            bottomId = 0, topId = 0, parentLayout = contentLayout
        )
        interactiveSlideHelper.addClickBlockerWithConstraints(
            startId = rowSentenceInfoList[0].sourceLayout.id,
            endId = rowSentenceInfoList[0].sourceLayout.id,
            bottomId = 0, topId = 0, parentLayout = contentLayout
        )

        showAnswerFeedback()
    }

    override val interactiveSlideHelper = InteractiveSlideHelper()

    /**
     * Stores the caller's check-state listener so allowAnswerCheck and blockAnswerCheck can reach
     * it.
     */
    override fun setSlideActionsListener(actions: ShowAnswerSlideActions) {
        interactiveSlideHelper.checkAnswerStateListener = actions.checkAnswerStateListener
    }

    /**
     * Inflates the slide layout into the given parent, then looks up the two views every other
     * method relies on.
     */
    init {
        ConstraintLayout.inflate(context, R.layout.consumer_kit_drag_drop_match_pairs, parentLayout)
        contentLayout = parentLayout.findViewById(R.id.contentLayout)
        scrollView = parentLayout.findViewById(R.id.scrollView)
    }

    private fun addSentenceViewDraggable(
        sentencePair: SentencePair,
        isDragEnd: Boolean,
        alternativePair: SentencePair
    ) {
        val sentenceString = sentencePair.sentence
        val answerString = sentencePair.answer
        val alternativeString = alternativePair.answer

        // This local parentLayout is the row's empty drop slot, not the constructor parameter; it
        // is tagged with the row's correct answer.
        val parentLayout = LinearLayout(ContextThemeWrapper(context, R.style.ConsumerKit_DragDrop_Layout)).apply {
            id = View.generateViewId()
            setBackgroundResource(R.drawable.consumer_kit_shape_rectangle_dash_corner_blue)
            tag = answerString
            setOnDragListener(dragListener)
        }
        val sentenceTextView = TextView(context).apply {
            TextViewCompat.setTextAppearance(this, R.style.ConsumerKit_TextAppearance_Medium)
            id = View.generateViewId()
            setTextIsSelectable(true)
            gravity = Gravity.CENTER_VERTICAL
            setPadding(textStartPadding, 0, 0, 0)
            text = sentenceString
        }

        // The source text view shows the shuffled alternative answer and starts drags through the
        // shared touch listener.
        val sourceSentenceTextView = getDragSentenceTextView().apply {
            setTextColorCompat(R.color.consumer_kit_blue)
            text = alternativeString
            setOnTouchListener(touchListener)
        }
        val sourceDragLayout = LinearLayout(ContextThemeWrapper(context, R.style.ConsumerKit_DragDrop_Layout)).apply {
            setBackgroundResource(R.drawable.consumer_kit_shape_rectangle_dash_corner_blue)
            id = View.generateViewId()
            addView(sourceSentenceTextView)
            setOnDragListener(dragListener)
        }

        // Bottom barrier across all three row views; the next row reads it as its top anchor, so
        // rows stack even when their heights differ.
        val boundInfoBarrier = Barrier(context).apply {
            id = View.generateViewId()
            type = Barrier.BOTTOM
            referencedIds = intArrayOf(parentLayout.id, sentenceTextView.id, sourceDragLayout.id)
        }

        // Read before this row's views are added, so the last child is the previous row's barrier.
        // When the last child is not a Barrier, 0 equals ConstraintSet.PARENT_ID and pins the row
        // to the parent's top.
        val barrierTop = contentLayout.getChildAt(contentLayout.childCount - 1) as? Barrier
        val barrierId = barrierTop?.id ?: 0

        // Adding views
        contentLayout.addView(parentLayout)
        contentLayout.addView(sentenceTextView)
        contentLayout.addView(sourceDragLayout)
        contentLayout.addView(boundInfoBarrier)
        rowSentenceInfoList.add(
            RowSentenceInfo(parentLayout, sourceDragLayout, answerString, alternativeString)
        )

        // baseBox and actionBox put the sentence and the drop slot into chain order according to
        // isDragEnd.
        val baseBox = if (isDragEnd) sentenceTextView.id else parentLayout.id
        val actionBox = if (isDragEnd) parentLayout.id else sentenceTextView.id

        // Cloning after the views are added captures their current params, so the new constraints
        // extend the existing layout instead of replacing it.
        ConstraintSet().apply {
            clone(contentLayout)

            connect(baseBox, ConstraintSet.TOP, barrierId, ConstraintSet.TOP, marginTop)
            connect(actionBox, ConstraintSet.TOP, barrierId, ConstraintSet.TOP, marginTop)
            connect(sourceDragLayout.id, ConstraintSet.TOP, barrierId, ConstraintSet.TOP, marginTop)

            setHWConstraint(this, baseBox, actionBox, sourceDragLayout.id)

            // Spread chain across the parent; with widths set to MATCH_CONSTRAINT, the three views
            // share the row width.
            createHorizontalChain(
                ConstraintSet.PARENT_ID, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT,
                intArrayOf(baseBox, actionBox, sourceDragLayout.id), null,
                ConstraintSet.CHAIN_SPREAD
            )
        }.applyTo(contentLayout)
        // Margins are set after applyTo so they are not overwritten; the next row's clone then
        // picks them up.
        updateMargins(
            firstViewId = baseBox,
            secondViewId = actionBox,
            thirdViewId = sourceDragLayout.id,
            contentLayout = contentLayout
        )
    }

    private fun showAnswerFeedback() {
        val viewList = rowSentenceInfoList
        val colorAnswerGreen = ContextCompat.getColor(context, R.color.consumer_kit_green)
        val colorWarningOrange = ContextCompat.getColor(context, R.color.consumer_kit_yellow)
        val colorWrongRed = ContextCompat.getColor(context, R.color.consumer_kit_dark_red)
        viewList.forEach {
            val droppedViewText = (it.dropLayout.getChildAt(0) as? TextView)?.text?.toString()
            // An empty slot yields null here, which falls to the else branch together with wrong
            // drops.
            if (droppedViewText == it.answerSentenceText) {
                val droppedView = it.dropLayout.getChildAt(0) as? TextView
                // view were not changed
                droppedView?.background?.applyColorFilterIn(colorAnswerGreen)
                droppedView?.setTextColorCompat(R.color.consumer_kit_dark_color)
                interactiveSlideHelper.addResultImageOnTopCenter(
                    destinationLayout = it.dropLayout,
                    iconRes = R.drawable.consumer_kit_ic_correct
                )
            } else {
                // Wrong or missing answer: a warning icon is added to the drop slot and a wrong
                // icon to the source slot.
                interactiveSlideHelper.addResultImageOnTopCenter(
                    destinationLayout = it.dropLayout,
                    iconRes = R.drawable.consumer_kit_ic_warning
                )
                interactiveSlideHelper.addResultImageOnTopCenter(
                    destinationLayout = it.sourceLayout,
                    iconRes = R.drawable.consumer_kit_ic_wrong
                )

                val droppedView = it.dropLayout.getChildAt(0) as? TextView
                if (droppedView != null) {
                    val droppedSentence = droppedView.text
                    // swap with answer text in "drop layout"
                    droppedView.text = it.answerSentenceText
                    droppedView.background.applyColorFilterIn(colorWarningOrange)
                    droppedView.setTextColorCompat(R.color.consumer_kit_dark_color)

                    // the dropped sentence is shown again in the source layout
                    val sourceInfoView = getDragSentenceTextView().apply {
                        background.applyColorFilterIn(colorWrongRed)
                        text = droppedSentence
                        setTextColorCompat(R.color.consumer_kit_dark_color)
                    }
                    it.sourceLayout.removeAllViews()
                    it.sourceLayout.addView(sourceInfoView)
                } else {
                    // nothing was dropped, so the answer text is put into the drop layout
                    val droppedTextView = getDragSentenceTextView().apply {
                        text = it.answerSentenceText
                        setTextColorCompat(R.color.consumer_kit_dark_color)
                    }
                    it.dropLayout.addView(droppedTextView)
                    droppedTextView.background.applyColorFilterIn(colorWarningOrange)

                    val sourceView = getDragSentenceTextView().apply {
                        background.applyColorFilterIn(colorWrongRed)
                    }
                    it.sourceLayout.removeAllViews()
                    it.sourceLayout.addView(sourceView)
                }
            }
        }
    }

    /**
     * Returns a new, unattached TextView on each call, styled like a draggable answer with a
     * minimum touch height.
     */
    private fun getDragSentenceTextView() = TextView(context).apply {
        TextViewCompat.setTextAppearance(this, R.style.ConsumerKit_TextAppearance_Medium)
        id = View.generateViewId()
        setBackgroundResource(R.drawable.consumer_kit_shape_rectangle_corner_blue)
        gravity = Gravity.CENTER_VERTICAL
        minHeight = resources.getDimensionPixelSize(R.dimen.consumer_kit_drag_drop_letter_size)
        setPadding(textStartPadding, 0, 0, 0)
    }

    /**
     * The first view gets marginSide at its start, the second marginMiddle, and the third
     * marginBig at its start and marginSide at its end.
     */
    private fun updateMargins(firstViewId: Int, secondViewId: Int, thirdViewId: Int, contentLayout: ConstraintLayout) {
        contentLayout.getViewById(firstViewId).apply {
            layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
                marginStart = marginSide
            }
        }
        contentLayout.getViewById(secondViewId).apply {
            layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
                marginStart = marginMiddle
            }
        }
        contentLayout.getViewById(thirdViewId).apply {
            layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
                marginStart = marginBig
                marginEnd = marginSide
            }
        }
    }

    /**
     * Each listed view gets a wrap-content height of at least minTouchViewHeight and a 0dp width,
     * so the chain sets its width.
     */
    private fun setHWConstraint(constraintSet: ConstraintSet, vararg viewIds: Int) {
        viewIds.forEach {
            constraintSet.constrainHeight(it, ConstraintSet.WRAP_CONTENT)
            constraintSet.constrainMinHeight(it, minTouchViewHeight)
            constraintSet.constrainWidth(it, ConstraintSet.MATCH_CONSTRAINT)
        }
    }

    internal fun autoScrollView(locationY: Int) {
        // No scrolling while an animation runs or when the content fits inside the scroll view.
        if (isAutoScrolling || scrollView.height >= contentLayout.height) return

        // check for scrolling up
        val scrollY = scrollView.scrollY
        // Scrolls up when the pointer is within minTouchViewHeight of the visible top and not
        // already at the top. For example, with a step of 48, scrollY 200 and locationY 230 (below
        // 248), the goal becomes 152.
        if (scrollY != 0 && locationY < scrollY + minTouchViewHeight) {
            autoScrollGoal = Math.max(scrollY - minTouchViewHeight, 0)
            animateAutoScroll()
            return
        }

        // check for scrolling down
        if (scrollView.height + scrollY != contentLayout.height &&
            locationY >= (scrollView.height + scrollY) - minTouchViewHeight) {
            autoScrollGoal =
                Math.min(scrollY + minTouchViewHeight, contentLayout.height - scrollView.height)
            animateAutoScroll()
        }
    }

    /**
     * Marks scrolling busy, cancels any previous animator, then animates the scrollY property
     * toward autoScrollGoal.
     */
    private fun animateAutoScroll() {
        if (isAutoScrolling) return
        isAutoScrolling = true
        autoScrollAnimator?.cancel()
        autoScrollAnimator =
            ObjectAnimator.ofInt(scrollView, "scrollY", autoScrollGoal).setDuration(autoScrollDuration)
        autoScrollAnimator?.start()
    }

    /**
     * Cancelling also clears the busy flag, in case the scroll listener never saw scrollY reach
     * its goal.
     */
    internal fun releaseAutoScroll() {
        autoScrollAnimator?.cancel()
        isAutoScrolling = false
    }

    internal fun updateLayout() {
        // A slot counts as filled when its first child is a TextView; answer checking is allowed
        // only when every row is filled.
        val filledSlots = rowSentenceInfoList.filter { it.dropLayout.getChildAt(0) is TextView }
        if (filledSlots.size == rowSentenceInfoList.size) {
            interactiveSlideHelper.allowAnswerCheck()
        } else {
            interactiveSlideHelper.blockAnswerCheck()
        }
    }
}
