/*
 * Runs a word-sorting slide: every word from both target groups is shuffled into a source column,
 * and the learner drags each word into the start or end column. Touches on a word go to a velocity
 * check that either lets its column scroll or starts a platform drag whose local state is the word
 * view itself. The shared drag listener on all three containers handles drops through moveViews,
 * and while a drag hovers over a start or end column it tints that column and animates scrolling
 * near its edges. Flags, the shadow height and the scrollable-container map are shared by the
 * touch, drag and scroll callbacks. bindSlide must run before any interaction, and
 * showAnswerResults freezes the board and colours every placed word.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.sortwords

import android.annotation.SuppressLint
import android.animation.ObjectAnimator
import android.content.ClipData
import android.content.ClipDescription
import android.graphics.Point
import android.view.DragEvent
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.children

import de.dortevo.university.consumerkit.BaseViewHolder
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.answer.Answer
import de.dortevo.university.consumerkit.consumer.ShowAnswerSlideActions
import de.dortevo.university.consumerkit.log.ConsumerLog
import de.dortevo.university.consumerkit.slide.InteractiveSlideHelper
import de.dortevo.university.consumerkit.slide.ShowAnswerSlide
import de.dortevo.university.consumerkit.slide.dragdrop.constrainViewAtColumnPosition
import de.dortevo.university.consumerkit.slide.dragdrop.startDragCompat
import de.dortevo.university.consumerkit.util.applyColorFilterIn
import de.dortevo.university.consumerkit.util.getIntegerLong
import de.dortevo.university.consumerkit.util.setTextColorCompat
import de.dortevo.university.consumerkit.util.watchLayoutOnce
import de.dortevo.university.consumerkit.util.slidelifecycle.SlideLifecycleListener
import de.dortevo.university.consumerkit.validation.ContainsItemsValidation

import java.util.Date
import java.util.LinkedHashMap

import kotlin.math.max
import kotlin.math.min

/**
 * View-wrapper for the Drag & Drop/Sort words slide.
 */
@SuppressLint("ClickableViewAccessibility")
internal class DragDropSortWordsViewHolder(
    internal val parentLayout: ConstraintLayout,
    override val content: DragDropSortWordsContent
) : BaseViewHolder<DragDropSortWordsContent, Boolean>, ShowAnswerSlide {

    private val context = parentLayout.context
    internal val resources = context.resources
    /**
     * Gap used above, before and after each word; source words also use it as their end margin.
     */
    internal val itemMargin: Int = resources.getDimensionPixelSize(R.dimen.consumer_kit_code_4)
    /**
     * End margin for words placed in the start or end column, in place of itemMargin.
     */
    internal val feedbackMarginEnd: Int = resources.getDimensionPixelSize(R.dimen.consumer_kit_sort_words_margin_start)

    /**
     * Created on the first ACTION_DOWN, cleared on each new gesture and recycled in onDestroy.
     */
    private var velocityTracker: VelocityTracker? = null
    /**
     * Set once a gesture has been classed as a scroll, so the rest of that gesture's moves are not
     * handled here.
     */
    private var isScrolling: Boolean = false
    /**
     * Blocks a second startDragging call while a drag is running; the touch listener clears it on
     * ACTION_UP or ACTION_CANCEL.
     */
    private var isDragging: Boolean = false
    /**
     * True while an auto-scroll animation is running, so autoScrollView does not start another
     * one; onScrollListener or releaseAutoScroll clears it.
     */
    private var isAutoScrolling = false

    // Indications: define if shadow view and empty container has the same height
    internal var emptyBoxMinHeight: Int = 0
    /**
     * Both min heights are measured from scrollViewStart after its first layout, and moveViews
     * switches between them as a column empties or fills.
     */
    internal var notEmptyBoxMinHeight: Int = 0
    /**
     * Height in pixels of the current drag shadow, written in onProvideShadowMetrics; used as the
     * row height for drop index maths and as the auto-scroll step.
     */
    internal var shadowHeight: Int = 0

    /**
     * Auto scrolling in start container, end container or source container
     */
    private val mapOfScrollableLayouts: MutableMap<Int, Boolean> = LinkedHashMap()
    /**
     * Scroll view the drag is hovering over; set on ACTION_DRAG_ENTERED and cleared by
     * releaseAutoScroll.
     */
    private var focusedAutoScrollView: ScrollView? = null
    private var autoScrollAnimator: ObjectAnimator? = null
    private val autoScrollDuration: Long = getIntegerLong(context, R.integer.consumer_kit_scroll_animation)
    /**
     * Target scrollY of the running animation; onScrollListener compares against it to learn when
     * the animation is done.
     */
    private var autoScrollGoal: Int = 0
    /**
     * A move counts as a scroll only if 0.75 × vertical speed is greater than horizontal speed,
     * i.e. the motion is mainly vertical.
     */
    private val xyPercentage: Double = 0.75

    /**
     * Lazy, so the listener is built on first use; the same instance is shared by all word views.
     */
    private val touchListener by lazy {

        createTouchListener { message ->
            ConsumerLog.i("DRAG_DROP $message")
        }
    }

    /**
     * One listener instance serves all three containers, so it tells them apart by the view it is
     * called for.
     */
    private val dragListener: View.OnDragListener by lazy {
        createDetailedDragListener(
            onDragFinished = { },
            logListener = { message ->
                ConsumerLog.i("DRAG_DROP $message")
            },
            controlDragEvents = { draggedView, dropDestination, positionY ->
                moveViews(draggedView, dropDestination, positionY)
            }
        )
    }

    /**
     * Must stay above the view properties: Kotlin runs initializers in declaration order, so the
     * layout has to be inflated before the findViewById calls below run.
     */
    init {
        ConstraintLayout.inflate(context, R.layout.consumer_kit_drag_drop_sort_words, parentLayout)
    }

    // Views
    private val titleStartGroup: TextView = parentLayout.findViewById(R.id.titleStartGroup)
    private val titleEndGroup: TextView = parentLayout.findViewById(R.id.titleEndGroup)
    internal val containerStartGroup: ConstraintLayout = parentLayout.findViewById(R.id.containerStartGroup)
    internal val containerEndGroup: ConstraintLayout = parentLayout.findViewById(R.id.containerEndGroup)
    private val containerSourceGroup: ConstraintLayout = parentLayout.findViewById(R.id.containerSourceGroup)
    private val scrollViewStart: ScrollView = parentLayout.findViewById(R.id.scrollViewStart)
    private val scrollViewStartChild: ConstraintLayout = parentLayout.findViewById(R.id.scrollViewStartChild)
    private val scrollViewEnd: ScrollView = parentLayout.findViewById(R.id.scrollViewEnd)
    private val scrollViewEndChild: ConstraintLayout = parentLayout.findViewById(R.id.scrollViewEndChild)
    internal val scrollViewSource: ScrollView = parentLayout.findViewById(R.id.scrollViewSource)
    private val startBackground: View = parentLayout.findViewById(R.id.startBackground)
    private val endBackground: View = parentLayout.findViewById(R.id.endBackground)

    override fun canParentPlayResultAudio(): Boolean {
        return super.canParentPlayResultAudio()
    }

    /**
     * A new object is returned on each call; its onDestroy releases the velocity tracker, the
     * scroll listeners and any auto-scroll animation.
     */
    override fun getSlideLifecycleListener(): SlideLifecycleListener = object : SlideLifecycleListener {

            override fun onSlidePause() {
                super.onSlidePause()
            }

            override fun onSlideResume() {
                super.onSlideResume()
            }

            // Drops the recycled tracker reference so a later ACTION_DOWN obtains a new one and
            // does not use a recycled tracker.
            override fun onDestroy() {
                velocityTracker?.recycle()
                velocityTracker = null
                scrollViewStart.viewTreeObserver.removeOnScrollChangedListener(onScrollListener)
                scrollViewEnd.viewTreeObserver.removeOnScrollChangedListener(onScrollListener)
                scrollViewSource.viewTreeObserver.removeOnScrollChangedListener(onScrollListener)
                releaseAutoScroll()
            }
        }

    override val interactiveSlideHelper: InteractiveSlideHelper = InteractiveSlideHelper()

    /**
     * Reads the texts of the TextView children of each group in child order, then checks each
     * group against its own expected word list; the answer is valid only if both groups pass.
     */
    override fun getAnswer(): Answer<Boolean> {
            val answerStartGroup: List<String> = containerStartGroup.children.filter { it is TextView }
                .map { (it as TextView).text.toString() }
                .toList()

            val answerEndGroup: List<String> = containerEndGroup.children.filter { it is TextView }
                .map { (it as TextView).text.toString() }
                .toList()

            val isAnswerValid =
                ContainsItemsValidation(exampleList = content.startGroup.words, answerList = answerStartGroup)
                    .isAnswerValid() &&
                        ContainsItemsValidation(exampleList = content.endGroup.words, answerList = answerEndGroup)
                            .isAnswerValid()

            return Answer(content.slideId, isAnswerValid, Date(), isAnswerValid)
        }

    override fun isContentValidationBroken(): Boolean = DragDropSortWordsContentValidator(content).isValidationBroken()

    /**
     * Order matters: containers are cleared and sized first, then filled with words, then the
     * listeners are attached to the new word views; the scroll map for the source column is filled
     * after layout through post.
     */
    override fun bindSlide() {
        buildViews()

        titleStartGroup.text = content.startGroup.title
        titleEndGroup.text = content.endGroup.title

        // Source container word list
        val wordsList = mutableListOf<String>()
        // Both word lists are merged and shuffled, so the source column shows every expected word
        // once in random order; a word in both lists appears twice.
        wordsList.addAll(content.endGroup.words)
        wordsList.addAll(content.startGroup.words)
        wordsList.shuffle()

        bindSourceContainer(containerSourceGroup, wordsList)
        setListeners()
        containerSourceGroup.post { updateMapOfScrollChildren(containerSourceGroup) }
    }

    /**
     * Removing the drag listeners stops any further drops; checkGroupAnswer also removes each
     * word's touch listener, so placed words become read-only.
     */
    override fun showAnswerResults() {

        // Clear listeners
        containerStartGroup.setOnDragListener(null)
        containerEndGroup.setOnDragListener(null)
        containerSourceGroup.setOnDragListener(null)

        checkGroupAnswer(containerStartGroup, content.startGroup.words)
        checkGroupAnswer(containerEndGroup, content.endGroup.words)
    }

    override fun setSlideActionsListener(actions: ShowAnswerSlideActions) {
        interactiveSlideHelper.checkAnswerStateListener = actions.checkAnswerStateListener
    }

    /**
     * Each inflated word is taken as the last child and given a generated id, because the
     * ConstraintSet and the drop logic both work by view id.
     */
    private fun bindSourceContainer(sourceParent: ConstraintLayout, wordsList: List<String>) {
        wordsList.forEach { word ->
            View.inflate(context, R.layout.consumer_kit_layout_drag_drop_sort_text_view, sourceParent)
            val textView: TextView = sourceParent.getChildAt(sourceParent.childCount - 1) as TextView
            textView.id = View.generateViewId()
            textView.text = word
            constrainViewAtColumnPosition(
                parent = sourceParent,
                newViewId = textView.id,
                newViewIndex = sourceParent.childCount - 1,
                marginTop = itemMargin,
                marginStart = itemMargin,
                marginEnd = itemMargin
            )
        }
    }

    /**
     * Resets the containers so a repeated bind starts empty, and takes the views' sizes after
     * their next layout, when width and height are known.
     */
    private fun buildViews() {
        // Clean start, end and source containers
        containerStartGroup.removeAllViews()
        containerEndGroup.removeAllViews()
        containerSourceGroup.removeAllViews()

        containerStartGroup.setPadding(0, 0, 0, itemMargin)
        containerEndGroup.setPadding(0, 0, 0, itemMargin)
        containerSourceGroup.setPadding(0, 0, 0, itemMargin)

        // Backgrounds and titles end feedbackMarginEnd − itemMargin before the edge; the item's
        // own itemMargin makes up the rest of the gap.
        startBackground.setMarginEnd(feedbackMarginEnd - itemMargin)
        endBackground.setMarginEnd(feedbackMarginEnd - itemMargin)

        titleStartGroup.setMarginEnd(feedbackMarginEnd - itemMargin)
        titleEndGroup.setMarginEnd(feedbackMarginEnd - itemMargin)

        parentLayout.watchLayoutOnce {
            val xsMargin = resources.getDimensionPixelSize(R.dimen.consumer_kit_global_spacing_xs)
            // Worked example: width 1080, xs 8 and feedbackMarginEnd 40 give 1080 − 16 − 80 = 984,
            // so the source column is 984 / 3 = 328 px wide.
            val widthToDivide = it.width - (xsMargin * 2) - (feedbackMarginEnd * 2)

            val startEndContainerWidth: Int = widthToDivide / 3

            val mSet = ConstraintSet()
            mSet.clone(parentLayout)
            mSet.constrainWidth(scrollViewSource.id, startEndContainerWidth)
            mSet.applyTo(parentLayout)
        }

        scrollViewStart.watchLayoutOnce {
            // Empty columns get a min height one itemMargin less than the scroll view, so with the
            // itemMargin bottom padding they match the visible height.
            emptyBoxMinHeight = it.height - itemMargin
            notEmptyBoxMinHeight = it.height

            containerStartGroup.minHeight = emptyBoxMinHeight
            containerEndGroup.minHeight = emptyBoxMinHeight
        }
    }

    /**
     * The scroll listener is removed before it is added, so a repeated bindSlide does not register
     * it twice on the same tree observer.
     */
    private fun setListeners() {
        containerStartGroup.setOnDragListener(dragListener)
        containerEndGroup.setOnDragListener(dragListener)
        containerSourceGroup.setOnDragListener(dragListener)

        scrollViewStart.viewTreeObserver.removeOnScrollChangedListener(onScrollListener)
        scrollViewEnd.viewTreeObserver.removeOnScrollChangedListener(onScrollListener)
        scrollViewSource.viewTreeObserver.removeOnScrollChangedListener(onScrollListener)
        scrollViewStart.viewTreeObserver.addOnScrollChangedListener(onScrollListener)
        scrollViewEnd.viewTreeObserver.addOnScrollChangedListener(onScrollListener)
        scrollViewSource.viewTreeObserver.addOnScrollChangedListener(onScrollListener)

        // Only source words get a touch listener; a word keeps it when it moves, since the view
        // itself is re-parented.
        containerSourceGroup.children.forEach { child ->
            child.setOnTouchListener(touchListener)
        }
    }

    /**
     * Called only on a drop into a container other than the word's current parent. The drop index
     * is worked out before the word is removed, from the destination's current child count.
     */
    internal fun moveViews(
        dragView: View,
        dragDestinationLayout: ViewGroup,
        dragYPosition: Float
    ) {
        val dragSourceLayout: ConstraintLayout = dragView.parent as ConstraintLayout

        val dragViewGlobalIndex =
            findDragViewIndexInNewParent(
                dragResultLayout = dragDestinationLayout,
                dragYPosition = dragYPosition.toInt(),
                viewHeight = shadowHeight
            )

        // Re-links the neighbour below before the word goes, so the source column's chain stays
        // unbroken.
        removeViewFromParent(dragSourceLayout, dragView)

        dragDestinationLayout.addView(dragView, dragViewGlobalIndex)
        val endMarginDimens =
            if (dragDestinationLayout.id == containerSourceGroup.id) itemMargin else feedbackMarginEnd

        constrainViewAtColumnPosition(
            parent = dragDestinationLayout as ConstraintLayout,
            newViewId = dragView.id,
            newViewIndex = dragViewGlobalIndex,
            marginTop = itemMargin,
            marginStart = itemMargin,
            marginEnd = endMarginDimens
        )

        // Scrollability is checked after layout, when the new heights of both containers are
        // known.
        dragSourceLayout.post {
            updateMapOfScrollChildren(dragSourceLayout)
        }
        dragDestinationLayout.post {
            updateMapOfScrollChildren(dragDestinationLayout)
        }

        // The answer can be checked only once every word has left the source column.
        if (containerSourceGroup.childCount == 0) {
            interactiveSlideHelper.allowAnswerCheck()
        } else {
            interactiveSlideHelper.blockAnswerCheck()
        }

        if (containerStartGroup.childCount == 0) {
            containerStartGroup.minHeight = emptyBoxMinHeight
        } else {
            containerStartGroup.minHeight = notEmptyBoxMinHeight
        }

        if (containerEndGroup.childCount == 0) {
            containerEndGroup.minHeight = emptyBoxMinHeight
        } else {
            containerEndGroup.minHeight = notEmptyBoxMinHeight
        }
    }

    private fun removeViewFromParent(parent: ConstraintLayout, dragView: View) {
        // Expects children to be stacked in child order, each one's top linked to the one before.
        // getChildAt returns null for an out-of-range index, so the first child has no top and the
        // last has no bottom.
        val viewToRemoveWeight = parent.indexOfChild(dragView)
        val top = parent.getChildAt(viewToRemoveWeight - 1)
        val bottom = parent.getChildAt(viewToRemoveWeight + 1)
        parent.removeView(dragView)

        // The last child has nothing below it to re-link.
        if (bottom == null) return

        ConstraintSet().apply {
            clone(parent)
            // The word below is linked to the bottom of the word above, or to the parent's top if
            // the removed word was first.
            connect(
                bottom.id,
                ConstraintSet.TOP,
                if (top != null) top.id else ConstraintSet.PARENT_ID,
                if (top != null) ConstraintSet.BOTTOM else ConstraintSet.TOP,
                itemMargin
            )
            applyTo(parent)
        }
    }

    /**
     * Find drag view index in its new container.
     *
     * @param dragResultLayout ConstraintLayout - destination container
     * @param dragYPosition dragView Y position relative to parent top ( screen, simple view  ) - as absolute value
     * @param viewHeight height of the View which is dragged
     */
    private fun findDragViewIndexInNewParent(
        dragResultLayout: ViewGroup,
        dragYPosition: Int,
        viewHeight: Int
    ): Int {
        // An empty container always takes the word at index 0.
        val childCount = dragResultLayout.childCount
        if (childCount == 0)
            return 0

        val marginStandard = resources.getDimensionPixelSize(R.dimen.consumer_kit_code_4)
        // Rows are treated as shadow height plus margin. Worked example: with shadow 100, margin 8
        // and y 230, (230 + 8) / 108 = 2, so the word goes in at index 2; with only one child the
        // cap makes it 1.
        return min((dragYPosition + marginStandard) / (viewHeight + marginStandard), childCount)
    }

    private fun createTouchListener(
        logListener: ((messageToLog: String) -> Unit)? = null
    ): View.OnTouchListener =
        View.OnTouchListener { view, motionEvent ->

            if (motionEvent.action == MotionEvent.ACTION_CANCEL || motionEvent.action == MotionEvent.ACTION_UP) {
                isDragging = false
            }

            // Multi-touch is not used for drag or scroll; the word is shown again and gets the
            // event as a plain view.
            if (motionEvent.pointerCount > 1) {
                view.visibility = View.VISIBLE
                return@OnTouchListener view.onTouchEvent(motionEvent)
            }

            val pointerId = motionEvent.getPointerId(motionEvent.actionIndex)

            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    // The tracker is reused if it exists, else obtained once.
                    velocityTracker?.clear() ?: let {
                        velocityTracker = VelocityTracker.obtain()
                    }
                    velocityTracker!!.addMovement(motionEvent)
                    isScrolling = false
                    true
                }
                MotionEvent.ACTION_MOVE ->
                    if (isScrolling) {
                        false
                    } else {
                        velocityTracker!!.addMovement(motionEvent)
                        // Units of 1000 give velocity in pixels per second. Worked example: y 400
                        // and x 250 give 400 × 0.75 = 300 > 250, so it is a scroll; with x 350 the
                        // word is dragged.
                        velocityTracker!!.computeCurrentVelocity(1000)

                        val xVelocity = Math.abs(velocityTracker!!.getXVelocity(pointerId))
                        val yVelocity = Math.abs(velocityTracker!!.getYVelocity(pointerId))

                        val childId = (view.parent as ViewGroup).id
                        // A vertical move in a column that cannot scroll still starts a drag,
                        // because the map holds false or nothing for that container.
                        if (canConstraintLayoutScroll(childId) && yVelocity * xyPercentage > xVelocity) {
                            releaseAutoScroll()
                            isScrolling = true
                            false
                        } else {
                            // May run on many move events; the isDragging guard lets only the
                            // first one start a drag.
                            startDragging(view, motionEvent, logListener)
                            true
                        }
                    }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    velocityTracker?.clear()
                    if (motionEvent.action == MotionEvent.ACTION_UP) {
                        view.visibility = View.VISIBLE
                    }
                    isScrolling = false
                    true
                }
                else -> view.onTouchEvent(motionEvent)
            }
        }

    /**
     * Passes the word view as local state, which the drag listener uses to find the dragged view,
     * and hides the word so only its shadow shows during the drag.
     */
    private fun startDragging(
        view: View,
        motionEvent: MotionEvent,
        logListener: ((messageToLog: String) -> Unit)?
    ) {
        if (isDragging) {
            return
        }

        isDragging = true

        if (view.id == View.NO_ID) {
            logListener?.invoke("DragDropHelper: OnTouchListener view has no ID")
        }

        val xPoint = motionEvent.x
        val yPoint = motionEvent.y

        view.startDragCompat(
            data = ClipData(
                /* label = */ view.id.toString(),
                /* mimeTypes = */ arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN),
                /* item = */ ClipData.Item(view.id.toString())
            ),
            shadowBuilder = object : View.DragShadowBuilder(view) {

                override fun onProvideShadowMetrics(outShadowSize: Point, outShadowTouchPoint: Point) {

                    if (outShadowSize.x < 0 || outShadowSize.y < 0 ||
                        outShadowTouchPoint.x < 0 || outShadowTouchPoint.y < 0
                    ) {
                        ConsumerLog.i("DRAG_DROP wrong values: " +
                                "\nDrag shadow dimensions must not be negative: \noutShadowSize:$outShadowSize " +
                                "\noutShadowTouchPoint: $outShadowTouchPoint" +
                                "\nxPoint: $xPoint, yPoint: $yPoint"
                        )
                    }

                    // Takes the default shadow size first, then keeps its height for the drop
                    // maths and moves the touch point to where the finger is, with negative values
                    // raised to 0.
                    super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint)

                    shadowHeight = outShadowSize.y
                    outShadowTouchPoint.set(max(xPoint.toInt(), 0), max(yPoint.toInt(), 0))
                }
            },
            myLocalState = view,
            flags = 0
        )

        view.visibility = View.INVISIBLE
    }

    private fun createDetailedDragListener(
        onDragFinished: (View) -> Unit,
        logListener: ((messageToLog: String) -> Unit)? = null,
        controlDragEvents: (draggedView: View, dragDestination: ViewGroup, dragEventYPosition: Float) -> Unit
    ): View.OnDragListener {
        // Positions in drag events are relative to the container that gets the event.
        return View.OnDragListener { dragDestination, event ->

            when (event.action) {

                DragEvent.ACTION_DRAG_STARTED -> {
                    // Each new drag begins with no running scroll animation and no focused column.
                    releaseAutoScroll()
                    true
                }

                DragEvent.ACTION_DRAG_LOCATION -> {
                    autoScrollView(event.y.toInt())
                    true
                }

                DragEvent.ACTION_DROP -> {

                    // Whatever the result, the hover tint is cleared and the word is made visible
                    // again.
                    removeBackgroundColorFilter(focusedAutoScrollView)
                    val dragView = event.localState
                    if (dragView != null && dragView is View) {
                        dragView.visibility = View.VISIBLE
                        val destinationView = dragDestination as ViewGroup

                        if (destinationView.id == View.NO_ID) {
                            logListener?.invoke("DragDropHelper: OnDragListener view has no ID")
                        }

                        // Check if drop event fired inside new view
                        if (destinationView.id != (dragView.parent as ViewGroup).id) {
                            controlDragEvents.invoke(dragView, destinationView, event.y)
                        }
                        true
                    } else {
                        removeBackgroundColorFilter(focusedAutoScrollView)
                        logListener?.invoke("DragDropHelper: DragEvent.ACTION_DROP: event.localState == null or can't be casted to view: ${event.localState}")
                        false
                    }
                }

                // Every container listening gets this event, so it may run up to three times per
                // drag; each run makes the word visible again and stops auto-scroll.
                DragEvent.ACTION_DRAG_ENDED -> {
                    // Dispatched to the View  when the drag and drop operation has been completed.
                    // View can also receive this event through onDragEvent()  if its parent ViewGroup
                    // does not want to receive drag events during a drag and drop operation

                    removeBackgroundColorFilter(focusedAutoScrollView)
                    releaseAutoScroll()
                    val dragView = event.localState
                    if (dragView != null && dragView is View) {
                        dragView.visibility = View.VISIBLE
                        // The drop was handled
                        if (event.result) {
                            // The view now sits in this container
                            if (dragDestination.id == (dragView.parent as View).id) {
                                onDragFinished.invoke(dragView)
                            }
                        }
                        true
                    } else {
                        logListener?.invoke("DragDropHelper: DragEvent.ACTION_DRAG_ENDED: event.localState == null or can't be casted to view: ${event.localState}")
                        false
                    }
                }

                DragEvent.ACTION_DRAG_ENTERED -> {

                    // A container's grandparent is its scroll view when the layout nests
                    // container, scroll child and scroll view; otherwise the cast gives null and
                    // no tint or auto-scroll happens.
                    focusedAutoScrollView = dragDestination.parent.parent as? ScrollView

                    setBackgroundColorFilter(focusedAutoScrollView)
                    true
                }

                DragEvent.ACTION_DRAG_EXITED -> {
                    // The tint is cleared before releaseAutoScroll nulls the focused view that it
                    // depends on.
                    removeBackgroundColorFilter(focusedAutoScrollView)
                    releaseAutoScroll()
                    true
                }

                else -> false
            }
        }
    }

    /**
     * Containers not yet in the map count as not scrollable.
     */
    private fun canConstraintLayoutScroll(containerId: Int): Boolean =
        mapOfScrollableLayouts[containerId] ?: false

    private fun updateMapOfScrollChildren(childOfScrollView: ViewGroup){
        val scrollParentHeight = getScrollParentHeightForView(childOfScrollView.id)
        // A container scrolls only when its content is taller than its scroll view; for an unknown
        // id the height used is 0, so any laid-out content counts as scrollable.
        mapOfScrollableLayouts[childOfScrollView.id] = (childOfScrollView.height > scrollParentHeight)
    }

    private fun getScrollParentHeightForView(viewId: Int): Int =
        when (viewId) {
            containerSourceGroup.id -> scrollViewSource.height
            containerStartGroup.id, scrollViewStartChild.id -> scrollViewStart.height
            containerEndGroup.id, scrollViewEndChild.id -> scrollViewEnd.height
            else -> {
                ConsumerLog.i("VIEW_ERROR this view is not a child of scrollView ")
                0
            }
        }

    /**
     * y is compared with scrollY as if it were a content coordinate. Worked example going up:
     * scrollY 300, shadow 120 and y 350 < 420 give goal max(180, 0) = 180. Going down: viewport
     * 600, scrollY 0, content 1000 and y 500 > 480 give goal min(120, 400) = 120.
     */
    private fun autoScrollView(y: Int){
        focusedAutoScrollView?.let { scrollView ->
            if (!isAutoScrolling) {
                val constraintLayout = scrollView.getChildAt(0) as ConstraintLayout
                if (scrollView.height != constraintLayout.height) {
                    if (scrollView.scrollY != 0 && y < scrollView.scrollY + shadowHeight) {
                        autoScrollGoal = max(scrollView.scrollY - shadowHeight, 0)
                        animateAutoScroll()
                    } else if (scrollView.height + scrollView.scrollY != constraintLayout.height && y > scrollView.height + scrollView.scrollY - shadowHeight) {
                        autoScrollGoal = min(
                            scrollView.scrollY + shadowHeight,
                            constraintLayout.height - scrollView.height
                        )
                        animateAutoScroll()
                    }
                }
            }
        }
    }

    /**
     * Animates the focused scroll view's scrollY property to autoScrollGoal; any earlier animator
     * is cancelled first so only one runs at a time.
     */
    private fun animateAutoScroll() {
        if (isAutoScrolling) return
        isAutoScrolling = true

        if (autoScrollAnimator != null) {
            autoScrollAnimator!!.cancel()
        }

        autoScrollAnimator = ObjectAnimator.ofInt(focusedAutoScrollView, "scrollY", autoScrollGoal)
            .setDuration(autoScrollDuration)
        autoScrollAnimator?.start()
    }

    /**
     * Cancels any running animation and clears the focus, so drag locations do nothing until the
     * next ACTION_DRAG_ENTERED.
     */
    private fun releaseAutoScroll() {
        if (autoScrollAnimator != null) {
            autoScrollAnimator!!.cancel()
        }
        focusedAutoScrollView = null
        isAutoScrolling = false
    }

    /**
     * Each word in the group turns green with a correct icon if its text is in the expected list,
     * or red with a wrong icon if not; matching is by exact text.
     */
    private fun checkGroupAnswer(
        parent: ConstraintLayout,
        wordsList: List<String>
    ) {
        val colorCorrectAnswer = ContextCompat.getColor(context,R.color.consumer_kit_green)
        val colorWrongAnswer = ContextCompat.getColor(context,R.color.consumer_kit_dark_red)

        val iconMargin = resources.getDimensionPixelSize(R.dimen.consumer_kit_code_6)

        parent.children
            .mapNotNull { it as? TextView }
            .forEach { textView ->
                textView.setTextColorCompat(R.color.consumer_kit_dark_color)
                // Removing the touch listener stops the word from being dragged after results are
                // shown.
                textView.setOnTouchListener(null)
                if (wordsList.contains(textView.text.toString())) {
                    textView.background?.applyColorFilterIn(colorCorrectAnswer)
                    interactiveSlideHelper.addResultImageOnEndCenter(
                        view = textView,
                        iconRes = R.drawable.consumer_kit_ic_correct,
                        marginEnd = iconMargin
                    )
                } else {
                    interactiveSlideHelper.addResultImageOnEndCenter(
                        view = textView,
                        iconRes = R.drawable.consumer_kit_ic_wrong,
                        marginEnd = iconMargin
                    )
                    textView.background?.applyColorFilterIn(colorWrongAnswer)
                }
            }
    }

    /**
     * Changes only the END margin, by cloning and re-applying the parent's constraint set; the
     * receiver's parent must be a ConstraintLayout.
     */
    private fun View.setMarginEnd(marginEnd: Int) {
        (parent as ConstraintLayout).let { parent ->
            ConstraintSet().apply {
                clone(parent)
                setMargin(id, ConstraintSet.END, marginEnd)
                applyTo(parent)
            }
        }
    }

    /**
     * Registered on all three scroll views' tree observers; it ends an auto-scroll once the
     * focused view reaches the goal, so the next edge hover can start another step.
     */
    private val onScrollListener = ViewTreeObserver.OnScrollChangedListener {
        focusedAutoScrollView?.let {
            if (it.scrollY == autoScrollGoal) {
                isAutoScrolling = false
            }
        }
    }

    /**
     * Only the start and end columns have a background to tint; hovering over the source column or
     * with no focus changes nothing.
     */
    private fun setBackgroundColorFilter(scrollView: View?) {
        if (scrollView != null && scrollView.id == scrollViewStart.id) {
            val color = ContextCompat.getColor(context, R.color.consumer_kit_blue)
            startBackground.background?.applyColorFilterIn(color)
            startBackground.invalidate()
        } else if (scrollView != null && scrollView.id == scrollViewEnd.id) {
            val color = ContextCompat.getColor(context, R.color.consumer_kit_blue)
            endBackground.background?.applyColorFilterIn(color)
            endBackground.invalidate()
        }
    }

    /**
     * Mirror of setBackgroundColorFilter; it clears only the tint of the column currently in
     * focus.
     */
    private fun removeBackgroundColorFilter(scrollView: View?) {
        if (scrollView != null && scrollView.id == scrollViewStart.id) {
            startBackground.background?.clearColorFilter()
            startBackground.invalidate()
        } else if (scrollView != null && scrollView.id == scrollViewEnd.id) {
            endBackground.background?.clearColorFilter()
            endBackground.invalidate()
        }
    }

}
