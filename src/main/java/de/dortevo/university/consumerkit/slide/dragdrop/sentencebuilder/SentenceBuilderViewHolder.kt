/*
 * Runs a drag-and-drop slide where the learner builds a sentence from word tiles. bindSlide fills
 * a wrapping source area with shuffled tiles, and once the source has a height, sizes the
 * destination to match and draws ruled lines one word slot apart. Every drag goes through one
 * shared drag listener. Its drop callback, moveDragViews, picks a move from where the word came
 * from and where it landed. Its finish callback gates answer checking and refreshes the
 * destination bounds cached in listOfDestinationBorders, which later drops read to find an
 * insertion index. getAnswer scores the destination words, showAnswerResults detaches the drop
 * targets and shows feedback, and onDestroy removes the scroll listener and stops auto-scroll.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.sentencebuilder

import android.view.DragEvent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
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
import de.dortevo.university.consumerkit.slide.dragdrop.DragDropAutoScroll
import de.dortevo.university.consumerkit.slide.dragdrop.DropObject
import de.dortevo.university.consumerkit.slide.dragdrop.OnDragLocationUpdate
import de.dortevo.university.consumerkit.slide.dragdrop.dragViews
import de.dortevo.university.consumerkit.slide.dragdrop.getDetailedDragListener
import de.dortevo.university.consumerkit.slide.dragdrop.getTouchListener
import de.dortevo.university.consumerkit.util.Image
import de.dortevo.university.consumerkit.util.Text
import de.dortevo.university.consumerkit.util.slidelifecycle.SlideLifecycleListener
import de.dortevo.university.consumerkit.validation.StringListValidation
import java.util.Date

/**
 * Binds a SentenceBuilderContent to views inflated into parentLayout; the Boolean answer carries
 * whether the built sentence is correct.
 */
internal class SentenceBuilderViewHolder(
        private val parentLayout: ConstraintLayout,
        override val content: SentenceBuilderContent,
) : BaseViewHolder<SentenceBuilderContent, Boolean>, ShowAnswerSlide {

    @VisibleForTesting
    private val context = parentLayout.context

    /**
     * Created on first use and shared by both drag listeners and the scroll listener, which reads
     * its autoScrollGoal and clears its isAutoScrolling flag.
     */
    @VisibleForTesting
    internal val autoScroll: DragDropAutoScroll by lazy { DragDropAutoScroll(context) }

    @VisibleForTesting
    private val resources = context.resources

    /**
     * Pixel margin set on each side of a word placed in the destination; the drop-index code also
     * widens each cached hit box by 1.3 times this value.
     */
    @VisibleForTesting
    private val wordMargin = resources.getDimensionPixelSize(R.dimen.consumer_kit_drag_drop_word_margin)

    /**
     * Snapshot of each destination child's position and size, rebuilt after every finished drag;
     * drops measure against this snapshot, not the live layout.
     */
    private var listOfDestinationBorders = mutableListOf<ViewBorders>()
    /**
     * Rule views added by addLine, kept so a correct answer can hide them.
     */
    private var listOfLineViews = mutableListOf<View>()

    /**
     * Set on each word's TextView to start drags; its log messages go to ConsumerLog at info
     * level.
     */
    private val touchListener: View.OnTouchListener by lazy {
        getTouchListener(logListener = { message ->
            ConsumerLog.i(message)
        })
    }

    @VisibleForTesting
    private val dragListener: View.OnDragListener by lazy {
        // One instance serves the source slots, the destination and the three fake drop areas.
        // allowSameParentDrag lets reordering inside the destination reach moveDragViews.
        getDetailedDragListener(
            onDragFinished = {
                if (destinationLayout.children.count() > 0) {
                    // After each finished drag, checking is allowed once the destination holds at
                    // least one word, right or wrong. Auto-scroll is then stopped and the bounds
                    // recached, so the next drop measures against the new layout.
                    interactiveSlideHelper.allowAnswerCheck()
                } else {
                    interactiveSlideHelper.blockAnswerCheck()
                }
                autoScroll.releaseAutoScroll()
                updateDestinationViewBorders()
            },
            logListener = {},
            dragViewsFunction = this::moveDragViews,
            dragLocationUpdate = object : OnDragLocationUpdate {
                override fun onDragLocationUpdate(enteredView: View, locationY: Int) {
                    // A word sitting one level deeper has its parent's y added, so the position is
                    // measured like the shallower case; for example, location 40 inside a parent
                    // at y 300 scrolls for 340.
                    if (enteredView.parent.parent is ScrollView) {
                        autoScroll.autoScrollView(locationY, scrollView)
                    } else if (enteredView.parent.parent.parent is ScrollView) {
                        autoScroll.autoScrollView(locationY + (enteredView.parent as ViewGroup).y.toInt(), scrollView)
                    }
                }

            },
            allowSameParentDrag = true
        )
    }

    /**
     * view.x and view.y are relative to destinationLayout, so the cached boxes share the drop
     * coordinates used for the destination. An empty destination leaves an empty list, which makes
     * the index search fall back to its defaults.
     */
    @VisibleForTesting
    internal fun updateDestinationViewBorders() {
        listOfDestinationBorders = mutableListOf()
        val childCount = destinationLayout.childCount
        if (childCount > 0) {
            for (childIndex in 0 until childCount) {
                val view = destinationLayout.getChildAt(childIndex)
                listOfDestinationBorders.add(ViewBorders(view, view.x.toInt(), view.y.toInt(), view.width, view.height))
            }
        }
    }

    /**
     * Clears the auto-scroll flag only when scrollY equals the goal exactly.
     */
    private val onScrollListener = ViewTreeObserver.OnScrollChangedListener {
        if (scrollView.scrollY == autoScroll.autoScrollGoal) autoScroll.isAutoScrolling = false
    }

    /**
     * The scroll view is not a drop target. It answers true to DRAG_STARTED so it keeps getting
     * location events, and it adds scrollY to turn viewport y into content y (y 50 at scrollY 400
     * gives 450). Every other action returns false, so drops on it are not consumed.
     */
    private val onScrollDragListener = View.OnDragListener { _, event ->
        when (event.action) {
            DragEvent.ACTION_DRAG_STARTED -> true
            DragEvent.ACTION_DRAG_LOCATION -> {
                autoScroll.autoScrollView(event.y.toInt() + scrollView.scrollY, scrollView)
                true
            }
            else -> false
        }
    }

    /**
     * Holds the answer-check state; setSlideActionsListener supplies the listener it reports to.
     */
    override val interactiveSlideHelper: InteractiveSlideHelper = InteractiveSlideHelper()

    /**
     * Kotlin runs initializers in declaration order, so this inflate must stay above the
     * findViewById properties below, or their lookups would find nothing.
     */
    init {
        ConstraintLayout.inflate(context, R.layout.consumer_kit_sentence_builder, parentLayout)
    }

    private val imageView: ImageView = parentLayout.findViewById(R.id.imageView)
    private val guideVertical: Guideline = parentLayout.findViewById(R.id.guideVertical)

    @VisibleForTesting
    internal val scrollView: ScrollView = parentLayout.findViewById(R.id.scrollView)

    @VisibleForTesting
    internal val slideContainerLayout: ConstraintLayout = parentLayout.findViewById(R.id.slideContainerLayout)

    private val titleTextView: TextView = parentLayout.findViewById(R.id.titleTextView)
    private val sourceLayout: FlexboxLayout = parentLayout.findViewById(R.id.sourceLayout)

    @VisibleForTesting
    internal val destinationLayout: FlexboxLayout = parentLayout.findViewById(R.id.destinationLayout)

    @VisibleForTesting
    internal val horizontalGuideline: Guideline = parentLayout.findViewById(R.id.horizontalGuideline)

    private val feedbackTextView: TextView = parentLayout.findViewById(R.id.feedbackTextView)
    private val feedbackImageView: ImageView = parentLayout.findViewById(R.id.feedbackImageView)
    private val feedbackDestinationImageView: ImageView = parentLayout.findViewById(R.id.feedbackDestinationImageView)
    private val successFeedbackTextView: TextView = parentLayout.findViewById(R.id.successFeedbackTextView)
    /**
     * Drops on the top or bottom area append to the end of the destination; drops on the
     * first-line area choose an index from the drop x alone.
     */
    private val topFakeDropArea: FrameLayout = parentLayout.findViewById(R.id.topFakeDropArea)
    private val bottomFakeDropArea: FrameLayout = parentLayout.findViewById(R.id.bottomFakeDropArea)
    private val firstLineFakeDropArea: FrameLayout = parentLayout.findViewById(R.id.firstLineFakeDropArea)

    override fun setSlideActionsListener(actions: ShowAnswerSlideActions) {
        interactiveSlideHelper.checkAnswerStateListener = actions.checkAnswerStateListener
    }

    override fun canParentPlayResultAudio(): Boolean {
        return super<ShowAnswerSlide>.canParentPlayResultAudio()
    }

    override fun getSlideLifecycleListener(): SlideLifecycleListener = object : SlideLifecycleListener {
            override fun onSlidePause() {
                super.onSlidePause()
            }

            override fun onSlideResume() {
                super.onSlideResume()
            }

            // A ViewTreeObserver that is no longer alive throws when listeners are removed from
            // it, hence the isAlive check.
            override fun onDestroy() {
                val observer = scrollView.viewTreeObserver
                if (observer.isAlive) observer.removeOnScrollChangedListener(onScrollListener)
                autoScroll.releaseAutoScroll()
            }
        }

    override fun isContentValidationBroken(): Boolean {
        return SentenceBuilderContentValidator(content = content).isValidationBroken()
    }

    override fun bindSlide() {
        // With an image, the scroll view's start is pinned to the vertical guideline instead of
        // the parent's start. The constraint set is cloned from the current layout so that only
        // this one edge changes.
        if (content.properties.layout == "WITH_IMAGE" && content.image != null) {
            Image.loadTo(
                    imageData = content.image,
                    imageView = imageView,
            )
            imageView.visibility = View.VISIBLE

            with(ConstraintSet()) {
                clone(parentLayout)
                connect(scrollView.id, ConstraintSet.START, guideVertical.id, ConstraintSet.START)
                applyTo(parentLayout)
            }
        } else {
            imageView.visibility = View.GONE

            with(ConstraintSet()) {
                clone(parentLayout)
                connect(scrollView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                applyTo(parentLayout)
            }
        }

        // Removed again in showAnswerResults and onDestroy.
        scrollView.viewTreeObserver.addOnScrollChangedListener(onScrollListener)

        scrollView.setOnDragListener(onScrollDragListener)

        if (content.title.isNullOrBlank().not()) {
            titleTextView.visibility = View.VISIBLE
            Text.setText(content.title, titleTextView)
        } else {
            titleTextView.visibility = View.GONE
        }

        // The pool holds the correct words followed by any extra terms, and duplicates stay. For
        // example, correct ["I", "am"] plus extra [" you"] gives three tiles "I", "am" and "you"
        // in random order after trimming.
        val combinationList = mutableListOf<String>()
        combinationList.addAll(content.correctCombination)
        content.additionalTerms?.let { combinationList.addAll(it) }

        val normalizedList = combinationList.map { it.trim() }
        normalizedList.shuffled().forEach { word ->
            addSourceItem(sourceLayout, word)
        }

        // Destination sizing needs the source's measured height. Until layout happens, a one-shot
        // listener removes itself first so prepareDestination runs only once.
        if (sourceLayout.isLaidOut) {
            prepareDestination(sourceLayout.height)
        } else {
            sourceLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    sourceLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    prepareDestination(sourceLayout.height)
                }
            })
        }
    }

    /**
     * inflate with a root returns the root, not the new view, so the new slot is taken as the last
     * child. It must be a LinearLayout whose first child is the TextView that gets dragged, while
     * the slot itself is a drop target.
     */
    private fun addSourceItem(
            sourceLayout: FlexboxLayout,
            word: String,
    ) {
        FlexboxLayout.inflate(context, R.layout.consumer_kit_layout_drag_drop_linear_word, sourceLayout)
        val linearLayout = sourceLayout.getChildAt(sourceLayout.childCount - 1) as LinearLayout
        linearLayout.apply {
            minimumWidth = this@SentenceBuilderViewHolder.resources.getDimensionPixelSize(R.dimen.consumer_kit_sentence_builder_min_width)
            setOnDragListener(dragListener)
            this.id = View.generateViewId()
            setBackgroundResource(R.drawable.consumer_kit_shape_rectangle_dash_corner_blue)
            (getChildAt(0) as TextView).apply {
                this.id = View.generateViewId()
                setOnTouchListener(touchListener)
                text = word
                setTextColor(ContextCompat.getColor(context, R.color.consumer_kit_blue))
                gravity = Gravity.CENTER
            }
        }
    }

    @VisibleForTesting
    internal fun prepareDestination(height: Int) {
        with(ConstraintSet()) {
            clone(slideContainerLayout)
            constrainMinHeight(destinationLayout.id, height)
            applyTo(slideContainerLayout)
        }

        // One slot is a word height plus its top and bottom margins. Suppose word 56 and margin 8:
        // the slot is 72, and a 400-pixel source gives 400 / 72 = 5 rules.
        val singleItemHeight = resources.getDimensionPixelSize(R.dimen.consumer_kit_missing_word_height) + wordMargin * 2

        var largestTopAnchorViewId = destinationLayout.id
        for (i in 0 until (height / singleItemHeight)) {
            largestTopAnchorViewId = addLine(largestTopAnchorViewId, destinationLayout, singleItemHeight)
        }
        destinationLayout.setOnDragListener(dragListener)
        topFakeDropArea.setOnDragListener(dragListener)
        bottomFakeDropArea.setOnDragListener(dragListener)
        firstLineFakeDropArea.setOnDragListener(dragListener)


        // The guideline goes at half the container's height, which is only known after layout, so
        // otherwise it waits for the destination's first layout pass.
        if (destinationLayout.isLaidOut) {
            with(ConstraintSet()) {
                clone(slideContainerLayout)
                setGuidelineBegin(horizontalGuideline.id, (slideContainerLayout.height * 0.5).toInt())
                applyTo(slideContainerLayout)
            }
        } else {
            destinationLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    destinationLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    with(ConstraintSet()) {
                        clone(slideContainerLayout)
                        setGuidelineBegin(horizontalGuideline.id, (slideContainerLayout.height * 0.5).toInt())
                        applyTo(slideContainerLayout)
                    }
                }
            })
        }
    }

    /**
     * Adds a thin rule as wide as the destination, with its top one item height below topId's top.
     * It returns the rule's id so the next rule chains from it; the first rule is anchored to the
     * destination.
     */
    private fun addLine(topId: Int, destinationLayout: FlexboxLayout, itemHeight: Int): Int {
        val line = View(context)
        slideContainerLayout.addView(line)
        line.id = View.generateViewId()
        line.setBackgroundColor(ContextCompat.getColor(context, R.color.consumer_kit_text_grey))
        with(ConstraintSet()) {
            clone(slideContainerLayout)
            constrainWidth(line.id, ConstraintSet.MATCH_CONSTRAINT)
            constrainHeight(line.id, resources.getDimensionPixelSize(R.dimen.consumer_kit_code_1))
            connect(line.id, ConstraintSet.START, destinationLayout.id, ConstraintSet.START)
            connect(line.id, ConstraintSet.END, destinationLayout.id, ConstraintSet.END)

            connect(line.id, ConstraintSet.TOP, topId, ConstraintSet.TOP, itemHeight)
            applyTo(slideContainerLayout)
        }
        listOfLineViews.add(line)
        return line.id
    }

    /**
     * Only TextView children count, read in child order and trimmed before the comparison. answer
     * and isCorrect hold the same value, and answeredAt is the time of this call, so every call
     * makes a fresh Answer.
     */
    override fun getAnswer(): Answer<Boolean> {
        val answers = destinationLayout.children
                .filter { it is TextView }
                .map { (it as TextView).text.toString().trim() }
                .toList()

        val isCorrect = StringListValidation(content.correctCombination.map { it.trim() }, answers).isAnswerValid()
        return Answer(
                slideId = content.slideId,
                answer = isCorrect,
                answeredAt = Date(),
                isCorrect = isCorrect,
        )
    }

    /**
     * With no listeners left on the destination or the fake areas, later drops there do nothing.
     */
    override fun showAnswerResults() {
        scrollView.viewTreeObserver.removeOnScrollChangedListener(onScrollListener)
        scrollView.setOnDragListener(null)
        destinationLayout.setOnDragListener(null)
        topFakeDropArea.setOnDragListener(null)
        bottomFakeDropArea.setOnDragListener(null)
        firstLineFakeDropArea.setOnDragListener(null)

        // When correct, the destination becomes INVISIBLE, keeping its space while the success
        // text shows, and the source slots lose both their drop listeners and the touch listeners
        // that start drags.
        if (getAnswer().isCorrect) {
            destinationLayout.visibility = View.INVISIBLE
            successFeedbackTextView.visibility = View.VISIBLE
            successFeedbackTextView.text = content.feedbackSentence
            setCorrectDestinationFeedbackImage()
            sourceLayout.apply {
                repeat(
                        times = childCount,
                        action = {
                            getChildAt(it).apply {
                                setOnDragListener(null)
                                (this as? LinearLayout)?.apply {
                                    getChildAt(0)?.setOnTouchListener(null)
                                }
                            }
                        }
                )
            }

            listOfLineViews.forEach { it.visibility = View.GONE }
        } else {
            // When wrong, the source is hidden and the destination words lose their touch
            // listeners, so the wrong sentence stays as placed.
            sourceLayout.visibility = View.INVISIBLE
            feedbackImageView.visibility = View.VISIBLE
            feedbackTextView.visibility = View.VISIBLE
            feedbackTextView.text = content.feedbackSentence
            setWrongDestinationFeedbackImage()
            fixFeedbackChildPadding(0)
            destinationLayout.apply {
                repeat(
                        times = childCount,
                        action = {
                            getChildAt(it).setOnTouchListener(null)
                        }
                )
            }
        }
    }

    //region Drag and drop
    @VisibleForTesting
    internal fun moveDragViews(
            dropObject: DropObject,
            viewLayoutParams: ((View) -> ViewGroup.LayoutParams)?
    ) {
        // The origin's type tells the two areas apart: source slots are LinearLayouts and the
        // destination is a FlexboxLayout. The branches handle source to destination, destination
        // to a slot, reordering inside the destination, and slot to slot via dragViews.
        val dragView = dropObject.dropView
        val originParent = dragView.parent as ViewGroup
        val dragViewInSource = originParent is LinearLayout

        if (dragViewInSource && dropObject.destinationLayout.id == destinationLayout.id) {
            moveSourceToDest(dropObject = dropObject)
        } else if (originParent.id == destinationLayout.id && dropObject.destinationLayout is LinearLayout) {
            moveDestToSource(dropObject = dropObject)
        } else if (originParent.id == destinationLayout.id && dropObject.destinationLayout.id == destinationLayout.id) {
            moveDestToDest(dropObject = dropObject)
        } else if (dragViewInSource && dropObject.destinationLayout is LinearLayout) {
            dragViews(dragView, dropObject.destinationLayout, viewLayoutParams = viewLayoutParams)
        }

        // The fake areas are FrameLayouts with their own ids, so no branch above matched them.
        // Their drops are redirected to the real destination by copying the DropObject with
        // destinationLayout swapped.
        if (dragViewInSource && (dropObject.destinationLayout.id == topFakeDropArea.id || dropObject.destinationLayout.id == bottomFakeDropArea.id)) {
            moveSourceToDestIndex(
                    dropObject = dropObject.copy(destinationLayout = destinationLayout),
                    dropIndex = destinationLayout.childCount
            )
        }

        // Only source words are accepted here; a word dragged from the destination onto this area
        // is left where it was.
        if (dragViewInSource && dropObject.destinationLayout.id == firstLineFakeDropArea.id) {
            moveSourceToDestFirstLine(dropObject = dropObject.copy(destinationLayout = destinationLayout))
        }
    }

    private fun moveSourceToDestFirstLine(dropObject: DropObject) {
        // An empty destination always gets index 0. Otherwise the hit box is widened by wordMargin
        // * 1.3, truncated (margin 8 gives 10). Every cached box is checked on x only, across all
        // rows, and the last match wins; with no match the word goes to the end.
        val dropIndex = if (dropObject.destinationLayout.childCount == 0) {
            0
        } else {
            var index = dropObject.destinationLayout.childCount
            val area: Int = (wordMargin + (wordMargin * 0.3)).toInt()

            listOfDestinationBorders.forEach { borders ->
                if (dropObject.dropX >= borders.x - area && dropObject.dropX <= borders.x + borders.width + area) {
                    index = destinationLayout.indexOfChild(borders.view).coerceAtLeast(0)
                }
            }
            index.coerceAtMost(dropObject.destinationLayout.childCount)
        }
        moveSourceToDestIndex(dropObject = dropObject, dropIndex = dropIndex)
    }

    private fun moveSourceToDest(dropObject: DropObject) {
        // The index comes from the drop position, measured against the cached destination bounds.
        val originParent = dropObject.dropView.parent as LinearLayout
        val isOriginCurrentDest = destinationLayout.id == originParent.id

        moveSourceToDestIndex(
                dropObject = dropObject,
                dropIndex = findDragViewIndexInFlexbox(
                        dropObject = dropObject,
                        isOriginCurrentDest = isOriginCurrentDest
                )
        )
    }

    /**
     * Only the real destination is handled. The view is added only if removing it left it without
     * a parent, because addView throws for a view that already has one. The emptied slot can take
     * a word back later.
     */
    private fun moveSourceToDestIndex(dropObject: DropObject, dropIndex: Int) {
        val originParent = dropObject.dropView.parent as LinearLayout

        if (dropObject.destinationLayout.id == destinationLayout.id) {
            val targetDestination = dropObject.destinationLayout as FlexboxLayout

            removeViewFromParent(originParent, dropObject.dropView)

            if (dropObject.dropView.parent == null) {
                continueMoveToDestinationFlexbox(
                        destinationLayout = targetDestination,
                        dragView = dropObject.dropView,
                        newIndex = dropIndex,
                )
            }
        }
    }

    private fun moveDestToSource(dropObject: DropObject) {
        // Only TextViews are moved here; anything else is logged and ignored.
        if (dropObject.dropView !is TextView) {
            ConsumerLog.e("draggable view should be TextView", "DRAG_DROP")
            return
        }
        val dragView = dropObject.dropView as TextView
        val originDestination = dragView.parent as FlexboxLayout
        val targetSource = dropObject.destinationLayout as LinearLayout

        // If the slot already holds a word, the two words swap only their texts, so neither view
        // moves. The remove-all and re-add drops any extra children the slot had.
        if (targetSource.childCount != 0) {
            val sourceTxt = targetSource.getChildAt(0) as TextView
            targetSource.removeAllViews()
            targetSource.addView(sourceTxt)

            val text = sourceTxt.text
            sourceTxt.text = dragView.text
            dragView.text = text
        } else {
            // If the slot is empty, the word view itself moves back, and its destination margins
            // and width are reset to fill the slot.
            originDestination.removeView(dragView)
            targetSource.addView(dragView)
            val params = dragView.layoutParams as LinearLayout.LayoutParams

            params.setMargins(0, 0, 0, 0)
            params.width = LinearLayout.LayoutParams.MATCH_PARENT
        }
    }

    /**
     * Swaps the dragged word with the word at the drop index. For example, [A, B, C] with A
     * dropped at 2 becomes [B, C, A], then C goes to A's old index 0, giving [C, B, A]. A drop
     * past the last child changes nothing.
     */
    private fun moveDestToDest(dropObject: DropObject) {
        val targetDestination = dropObject.destinationLayout as FlexboxLayout
        val isOriginCurrentDest = targetDestination.id == destinationLayout.id
        val dropIndex = findDragViewIndexInFlexbox(dropObject = dropObject, isOriginCurrentDest = isOriginCurrentDest)

        val dropView = dropObject.dropView

        val indexOfDragView = targetDestination.indexOfChild(dropView)
        val indexedView = targetDestination.getChildAt(dropIndex) ?: return

        targetDestination.removeView(dropView)
        targetDestination.addView(dropView, dropIndex)

        targetDestination.removeView(indexedView)
        targetDestination.addView(indexedView, indexOfDragView)
    }

    /**
     * The dragged view is already counted when it comes from the destination, so one is taken off.
     * A y match on a cached row caps the result at the next child's index, and an x match picks
     * that child's index; the last match wins.
     */
    private fun findDragViewIndexInFlexbox(dropObject: DropObject, isOriginCurrentDest: Boolean): Int {
        var currentLineItemCount = dropObject.destinationLayout.childCount

        if (isOriginCurrentDest && currentLineItemCount > 1) {
            currentLineItemCount -= 1
        }

        // An empty destination always takes index 0.
        if (currentLineItemCount == 0) {
            return 0
        }

        val area: Int = (wordMargin + (wordMargin * 0.3)).toInt()

        // Both default to the end, so a drop that matches no cached box appends.
        var resultIndex = currentLineItemCount
        var lastItemIndex = currentLineItemCount

        listOfDestinationBorders.forEachIndexed { index, borders ->
            if (dropObject.dropY >= borders.y - area && dropObject.dropY <= borders.y + borders.height + area) {
                // the next child's index ends the row the drop lies in
                lastItemIndex = if (destinationLayout.indexOfChild(listOfDestinationBorders.getOrNull(index + 1)?.view) > 0) {
                    destinationLayout.indexOfChild(listOfDestinationBorders.getOrNull(index + 1)?.view)
                } else {
                    currentLineItemCount
                }

                if (dropObject.dropX >= borders.x - area && dropObject.dropX <= borders.x + borders.width + area) {
                    resultIndex = destinationLayout.indexOfChild(borders.view).coerceAtLeast(0)
                    lastItemIndex = resultIndex
                }
            }
        }

        // Trace with row one holding A (0) and B (1), row two holding C (2), and a source drag, so
        // the count is 3. A drop on row one right of B sets the cap to C's index, 2. resultIndex
        // stays 3, so the word goes at 2, the end of row one.
        return resultIndex.coerceAtMost(lastItemIndex)
    }

    private fun removeViewFromParent(sourceLayout: ViewGroup, dropView: View) {
        sourceLayout.removeView(dropView)
    }

    private fun continueMoveToDestinationFlexbox(destinationLayout: FlexboxLayout, dragView: View, newIndex: Int) {
        // addView swaps the slot's LinearLayout params for FlexboxLayout params, so the cast
        // holds. The width and margins set afterwards take effect on the layout pass addView
        // already requested.
        destinationLayout.addView(dragView, newIndex)
        val params = dragView.layoutParams as FlexboxLayout.LayoutParams
        params.width = FlexboxLayout.LayoutParams.WRAP_CONTENT
        params.setMargins(wordMargin, wordMargin, wordMargin, wordMargin)
    }
    //endregion

    @VisibleForTesting
    private fun setCorrectDestinationFeedbackImage() {
        // For a correct answer the icon is centred vertically on the success text, since both its
        // top and bottom are tied to it.
        feedbackDestinationImageView.apply {
            setImageResource(R.drawable.consumer_kit_ic_correct)
            visibility = View.VISIBLE
        }

        with(ConstraintSet()) {
            clone(slideContainerLayout)
            connect(feedbackDestinationImageView.id, ConstraintSet.TOP, successFeedbackTextView.id, ConstraintSet.TOP)
            connect(feedbackDestinationImageView.id, ConstraintSet.BOTTOM, successFeedbackTextView.id, ConstraintSet.BOTTOM)
            applyTo(slideContainerLayout)
        }
    }

    @VisibleForTesting
    private fun setWrongDestinationFeedbackImage() {
        // For a wrong answer only the icon's top is tied, offset by wordMargin below the success
        // text's top.
        feedbackDestinationImageView.apply {
            setImageResource(R.drawable.consumer_kit_ic_wrong)
            visibility = View.VISIBLE
        }

        with(ConstraintSet()) {
            clone(slideContainerLayout)
            connect(feedbackDestinationImageView.id, ConstraintSet.TOP, successFeedbackTextView.id, ConstraintSet.TOP, wordMargin)
            applyTo(slideContainerLayout)
        }
    }

    /**
     * Walks the destination children from index. A child with x between 0 and twice wordMargin (8
     * to 15 for margin 8) is taken to start a wrapped row. It is re-added at the same index with
     * no start margin, and the next check runs inside the same post, so each check sees the layout
     * left by the previous fix.
     */
    private fun fixFeedbackChildPadding(index: Int) {
        if (index >= destinationLayout.childCount) return

        val targetView = destinationLayout.getChildAt(index)
        if (targetView.x > 0 && targetView.x < wordMargin * 2) {
            destinationLayout.post {
                destinationLayout.removeView(targetView)
                destinationLayout.addView(targetView, index)
                (targetView.layoutParams as? FlexboxLayout.LayoutParams)?.setMarginStart(0)
                (targetView.layoutParams as? FlexboxLayout.LayoutParams)?.setMarginEnd(wordMargin)

                fixFeedbackChildPadding(index + 1)
            }
        } else {
            fixFeedbackChildPadding(index + 1)
        }
    }

}
