/*
 * Runs a sentence-ordering slide. bindSlide shuffles the sentences into the source column, and the
 * user drags them into the destination column. Each item's touch listener tells a scroll from a
 * drag by pointer velocity. The drag listener shared by both containers highlights the hovered
 * column, auto-scrolls near its edges, and on drop calls moveViews, which unlinks the view from
 * its old column and constrains it at a computed index in the new one. shadowHeight,
 * focusedAutoScrollView, autoScrollGoal and the scrollability map are shared state across these
 * paths. getAnswer compares the destination column's child order against content.sentences.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.sequence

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
import androidx.core.view.forEach
import androidx.core.view.forEachIndexed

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
import de.dortevo.university.consumerkit.util.addViewSafely
import de.dortevo.university.consumerkit.util.setTextColorCompat
import de.dortevo.university.consumerkit.util.watchLayoutOnce
import de.dortevo.university.consumerkit.util.slidelifecycle.SlideLifecycleListener
import de.dortevo.university.consumerkit.validation.StringListValidation

import java.util.Date
import kotlin.math.max
import kotlin.math.min

/**
 * The Answer payload is a Boolean that equals isCorrect. Results are shown in place by recolouring
 * the item views.
 */
@Deprecated("This slide is deprecated, it is kept here to support old versions of content")
class DragDropSequenceViewHolder(
    parentLayout: ConstraintLayout,
    override val content: DragDropSequenceContent
) : BaseViewHolder<DragDropSequenceContent, Boolean>, ShowAnswerSlide {

    /**
     * Height in px of the most recent drag shadow, written in onProvideShadowMetrics and 0 until
     * the first drag. It serves as the item height when computing drop indexes, and as both the
     * edge-zone height and the step size for auto-scrolling.
     */
    private var shadowHeight = 0
    private val context = parentLayout.context
    private val resources = context.resources
    /**
     * Duration of each auto-scroll animation step, read from an integer resource.
     */
    private val autoScrollDuration = getIntegerLong(context, R.integer.consumer_kit_scroll_animation)
    private var autoScrollAnimator: ObjectAnimator? = null
    /**
     * Guards startDragging so that the many ACTION_MOVE events of one gesture start only one
     * system drag; it is reset on ACTION_UP or ACTION_CANCEL.
     */
    private var isDragging = false

    // Allows children of a scroll parent to first scroll with the parent and only then allow dragging
    private var mapOfScrollableLayouts = mutableMapOf<Int, Boolean>()
    /**
     * Obtained on the first ACTION_DOWN, cleared between gestures rather than recycled, and
     * recycled only in onDestroy.
     */
    private var velocityTracker: VelocityTracker? = null
    /**
     * Once a move is classified as a scroll, the rest of that gesture returns false so the
     * enclosing ScrollView keeps handling it.
     */
    private var isScrolling = false

    private val itemMargin = resources.getDimensionPixelSize(R.dimen.consumer_kit_code_4)
    /**
     * Both margins read the same dimension, so the end margin that buildViews sets on the
     * backgrounds, feedbackMarginEnd - itemMargin, is 0 with these resources.
     */
    private val feedbackMarginEnd = resources.getDimensionPixelSize(R.dimen.consumer_kit_code_4)
    /**
     * Example: horizontal speed 500 px/s and vertical speed 800 px/s give 0.75 * 800 = 600 > 500,
     * so this is a scroll. With horizontal speed 700, 600 < 700, so this is a drag.
     */
    private val xyPercentage = 3.0 / 4.0 // Adjustment of your scroll sensitivity in case of scrollable children

    /**
     * Created lazily on first use in setListeners. A single instance is shared by every item view.
     */
    private val touchListener: View.OnTouchListener by lazy {
        getTouchListener { ConsumerLog.i("DRAG_DROP $it") }
    }
    /**
     * The finish callback does nothing; every accepted drop is routed to moveViews.
     */
    private val dragListener: View.OnDragListener by lazy {
        getDetailedDragListener(
            {},
            { ConsumerLog.i("DRAG_DROP $it") },
            dragViewsFunction = ::moveViews
        )
    }

    /**
     * The qualified super call selects the ShowAnswerSlide default implementation.
     */
    override fun canParentPlayResultAudio() = super<ShowAnswerSlide>.canParentPlayResultAudio()
    override fun getSlideLifecycleListener(): SlideLifecycleListener {
        return object : SlideLifecycleListener {
            override fun onDestroy() {
                // Returns the tracker to its pool, detaches the scroll listeners and stops any
                // running scroll animation when the slide is destroyed.
                velocityTracker?.recycle()
                velocityTracker = null
                // Removes the same listener instance that setListeners added, so the observers
                // hold no reference after destruction.
                scrollViewDestination.viewTreeObserver.removeOnScrollChangedListener(onScrollListener)
                scrollViewSource.viewTreeObserver.removeOnScrollChangedListener(onScrollListener)
                releaseAutoScroll()
            }
        }
    }

    // Views
    private val titleTextView: TextView =
        ConstraintLayout.inflate(context, R.layout.consumer_kit_drag_drop_sequence, parentLayout)
            .findViewById(R.id.titleTextView)
    /**
     * These lookups depend on the inflate in titleTextView's initializer having already attached
     * the layout to parentLayout. Kotlin runs property initializers in declaration order, so these
     * declarations must stay below it.
     */
    private val scrollViewDestination: ScrollView = parentLayout.findViewById(R.id.scrollViewDestination)
    private val scrollViewDestinationChild: ConstraintLayout =
        parentLayout.findViewById(R.id.scrollViewDestinationChild)
    private val destinationBackground: View = parentLayout.findViewById(R.id.destinationBackground)
    private val containerDestinationGroup: ConstraintLayout = parentLayout.findViewById(R.id.containerDestinationGroup)
    private val scrollViewSource: ScrollView = parentLayout.findViewById(R.id.scrollViewSource)
    private val scrollViewSourceChild: ConstraintLayout = parentLayout.findViewById(R.id.scrollViewSourceChild)
    private val sourceBackground: View = parentLayout.findViewById(R.id.sourceBackground)
    private val containerSourceGroup: ConstraintLayout = parentLayout.findViewById(R.id.containerSourceGroup)
    override val interactiveSlideHelper: InteractiveSlideHelper = InteractiveSlideHelper()
    /**
     * The ScrollView around the container the drag is currently over. It is set on
     * ACTION_DRAG_ENTERED and nulled by releaseAutoScroll.
     */
    private var focusedAutoScrollView: ScrollView? = null
    /**
     * Stays true while an animation toward autoScrollGoal runs, which blocks new scroll steps
     * until the goal is reached or the scroll is released.
     */
    private var isAutoScrolling = false
    private var autoScrollGoal = 0
    /**
     * Registered on both scroll views' tree observers, so any scroll change rechecks whether the
     * focused view has reached the goal.
     */
    private val onScrollListener = ViewTreeObserver.OnScrollChangedListener {
        if (focusedAutoScrollView?.scrollY == autoScrollGoal) isAutoScrolling = false
    }

    /**
     * Reads the destination children in index order, and that order is the one moveViews inserts
     * at. answeredAt is the time of this call.
     */
    override fun getAnswer(): Answer<Boolean> {
        val enteredValues = containerDestinationGroup.children
            .filter { it is TextView }
            .map { (it as TextView).text.toString() }
            .toList()
        val isCorrect =
            StringListValidation(content.sentences, enteredValues).isAnswerValid()

        return Answer(
            slideId = content.slideId,
            isCorrect = isCorrect,
            answeredAt = Date(),
            answer = isCorrect
        )
    }

    override fun isContentValidationBroken(): Boolean {
        return DragDropSequenceContentValidator(content).isValidationBroken()
    }

    /**
     * Detaching the drag listeners first freezes the board. checkGroupAnswer also removes the item
     * touch listeners. When the order is wrong, the source column is refilled with the correct
     * order as a hint.
     */
    override fun showAnswerResults() {
        containerDestinationGroup.setOnDragListener(null)
        containerSourceGroup.setOnDragListener(null)

        checkGroupAnswer(containerDestinationGroup, content.sentences)
        if (!getAnswer().isCorrect) showHintAnswer(containerSourceGroup, content.sentences)
    }

    override fun setSlideActionsListener(actions: ShowAnswerSlideActions) {
        // Only the check-answer listener is taken from actions; it is driven by allowAnswerCheck
        // and blockAnswerCheck in continueMoveToDestination.
        interactiveSlideHelper.checkAnswerStateListener = actions.checkAnswerStateListener
    }

    /**
     * The order matters. buildViews clears both columns, bindSource fills the source, and
     * setListeners must come after that because it attaches touch listeners to the source children
     * present at that moment. The posted updates run after layout, so the measured heights are
     * real.
     */
    override fun bindSlide() {
        buildViews()
        titleTextView.text = content.title
        bindSource(containerSourceGroup, content.sentences.shuffled())
        setListeners()
        containerSourceGroup.post { updateMapOfScrollChildren(containerSourceGroup) }
        containerDestinationGroup.post { updateMapOfScrollChildren(containerDestinationGroup) }
    }

    /**
     * The bottom padding leaves a margin under the last item. Both containers take their minimum
     * height from the destination scroll view, so an empty column still fills its viewport and
     * remains a drop target. Before the first layout, height is 0, so the update is deferred to
     * watchLayoutOnce.
     */
    private fun buildViews() {
        containerDestinationGroup.removeAllViews()
        containerSourceGroup.removeAllViews()

        containerDestinationGroup.setPadding(0, 0, 0, itemMargin)
        containerSourceGroup.setPadding(0, 0, 0, itemMargin)

        // A margin for the feedback for each view is given
        setMarginEnd(destinationBackground, feedbackMarginEnd - itemMargin)
        setMarginEnd(sourceBackground, feedbackMarginEnd - itemMargin)

        if (scrollViewDestination.isLaidOut) {
            containerDestinationGroup.minHeight = scrollViewDestination.height - itemMargin
            containerSourceGroup.minHeight = scrollViewDestination.height - itemMargin
        } else {
            scrollViewDestination.watchLayoutOnce {
                containerDestinationGroup.minHeight = scrollViewDestination.height - itemMargin
                containerSourceGroup.minHeight = scrollViewDestination.height - itemMargin
            }
        }
    }

    /**
     * Removing before adding keeps rebinding from registering the scroll listener twice on the
     * same observer.
     */
    private fun setListeners() {
        containerDestinationGroup.setOnDragListener(dragListener)
        containerSourceGroup.setOnDragListener(dragListener)
        scrollViewDestination.viewTreeObserver.removeOnScrollChangedListener(onScrollListener)
        scrollViewDestination.viewTreeObserver.addOnScrollChangedListener(onScrollListener)
        scrollViewSource.viewTreeObserver.removeOnScrollChangedListener(onScrollListener)
        scrollViewSource.viewTreeObserver.addOnScrollChangedListener(onScrollListener)

        // Moved items keep this listener because the same View object is re-parented.
        containerSourceGroup.forEach { it.setOnTouchListener(touchListener) }
    }

    /**
     * The index is computed before removal, while the dragged view still counts as a child when
     * the drop lands in its own column. The move continues only once removeView has actually
     * detached the view, and the old column's scrollability is refreshed after the next layout.
     */
    private fun moveViews(dragView: View, dragDestinationLayout: ViewGroup, dragYPosition: Float) {
        val sourceGroupLayout = dragView.parent as ConstraintLayout

        val newIndex = findDragViewIndexInNewParent(
            dragDestinationLayout = dragDestinationLayout,
            dragYPosition = dragYPosition.toInt(),
            shadowHeight = shadowHeight,
            sameParentDrop = (dragDestinationLayout.id == sourceGroupLayout.id)
        )

        removeViewFromParent(sourceGroupLayout, dragView)
        if (dragView.parent == null) {
            continueMoveToDestination(
                dragDestinationLayout = dragDestinationLayout as ConstraintLayout,
                dragView = dragView,
                newIndex = newIndex
            )

            sourceGroupLayout.post { updateMapOfScrollChildren(sourceGroupLayout) }
        }
    }

    /**
     * After layout, the destination's scrollability is refreshed and the view is scrolled toward
     * the new item. Answer checking is enabled only when the source column is empty, meaning every
     * sentence has been placed.
     */
    private fun continueMoveToDestination(
        dragDestinationLayout: ConstraintLayout,
        dragView: View,
        newIndex: Int
    ) {
        dragDestinationLayout.addViewSafely(dragView, newIndex)
        constrainViewAtColumnPosition(
            parent = dragDestinationLayout,
            newViewId = dragView.id,
            newViewIndex = newIndex,
            marginTop = itemMargin,
            marginStart = itemMargin,
            marginEnd = feedbackMarginEnd
        )

        dragDestinationLayout.post {
            updateMapOfScrollChildren(dragDestinationLayout)
            destinationDragFinishedScroll(focusedAutoScrollView, newIndex)
        }

        if (containerSourceGroup.childCount == 0) this.interactiveSlideHelper.allowAnswerCheck()
        else this.interactiveSlideHelper.blockAnswerCheck()
    }

    // Ensures that that after a drop into the bottom view, the current position moves to compensate that change
    private fun destinationDragFinishedScroll(toScroll: ScrollView?, newIndex: Int) {
        // Example: itemMargin 16, shadowHeight 100, newIndex 4 give 116 * 5 = 580. With a viewport
        // height of 400 at scrollY 0, 580 > 400, so autoScrollView receives y = 580. That lies in
        // the bottom edge zone and scrolls down one step.
        if (toScroll != null) {
            val shadowHeightWithMargin = (itemMargin + shadowHeight) * (newIndex + 1)
            if (shadowHeightWithMargin > toScroll.height + toScroll.scrollY)
                autoScrollView(shadowHeightWithMargin, toScroll)
        }
    }

    /**
     * The neighbours are read before removal. ViewGroup.getChildAt returns null out of range, so a
     * first child has no lastView. Example: in A, B, C, removing B links C's top to A's bottom;
     * removing A links B's top to the parent's top. Removing the last child needs no relinking.
     */
    private fun removeViewFromParent(parent: ConstraintLayout, dragView: View) {
        val dragViewIndex = parent.indexOfChild(dragView)
        val lastView = parent.getChildAt(dragViewIndex - 1)
        val nextView = parent.getChildAt(dragViewIndex + 1)

        parent.removeView(dragView)
        if (nextView == null) return

        ConstraintSet().apply {
            clone(parent)
            connect(
                nextView.id,
                ConstraintSet.TOP,
                lastView?.id ?: ConstraintSet.PARENT_ID,
                if (lastView != null) ConstraintSet.BOTTOM else ConstraintSet.TOP,
                itemMargin
            )
        }.applyTo(parent)
    }

    /**
     * The drop y is divided by the pitch of one item plus its margin and capped at the number of
     * slots. Example: shadowHeight 100, itemMargin 16, y 250 gives (250 + 40) / 116 = 2.5,
     * truncated to 2. An empty target, or a same-column drop where the dragged view is the only
     * child, always yields 0.
     */
    private fun findDragViewIndexInNewParent(
        dragDestinationLayout: ViewGroup,
        dragYPosition: Int,
        shadowHeight: Int,
        sameParentDrop: Boolean
    ): Int {
        var minIndex = dragDestinationLayout.childCount
        if (sameParentDrop && minIndex > 0) minIndex-- // Offset because source Index is excluded

        if (minIndex == 0) return 0
        // The drop position is shifted by 0.4 * shadowHeight before it is divided by the item height
        val newIndex =
            ((dragYPosition + (0.4 * shadowHeight)) / (shadowHeight + itemMargin)).toInt()
        return min(newIndex, minIndex)
    }

    // Allows the drag listener on scrollable children without hindering scrolling
    // This is achieved by comparing the pointer velocity to see if the user is trying to scroll or drag
    private fun getTouchListener(logListener: ((String) -> Unit)? = null): View.OnTouchListener {
        // A multi-touch event makes the view visible again and falls back to the view's default
        // touch handling instead of the drag logic.
        return View.OnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_UP) isDragging =
                false
            if (event.pointerCount > 1) {
                view.visibility = View.VISIBLE
                view.onTouchEvent(event)
            } else {
                val pointerId = event.getPointerId(event.actionIndex)
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Reuses an existing tracker by clearing it, and obtains one only when
                        // none exists yet.
                        velocityTracker?.clear() ?: kotlin.run { velocityTracker = VelocityTracker.obtain() }
                        velocityTracker!!.addMovement(event)
                        isScrolling = false
                        true
                    }

                    MotionEvent.ACTION_MOVE -> {
                        if (isScrolling) return@OnTouchListener false

                        velocityTracker!!.addMovement(event)
                        // Units of 1000 give velocities in pixels per second.
                        velocityTracker!!.computeCurrentVelocity(1000)

                        val xv = Math.abs(velocityTracker!!.getXVelocity(pointerId))
                        val yv = Math.abs(velocityTracker!!.getYVelocity(pointerId))

                        // Counts as a scroll only when the item's container is taller than its
                        // viewport and the motion is mostly vertical. Returning false lets the
                        // ScrollView take over, and any running auto-scroll is stopped.
                        if (canConstraintLayoutScroll((view.parent as ViewGroup).id) && xyPercentage * yv > xv) {
                            releaseAutoScroll()
                            isScrolling = true

                            false
                        } else {
                            // Every later ACTION_MOVE also lands here; the isDragging guard in
                            // startDragging turns those calls into no-ops.
                            startDragging(view, event, logListener)
                            true
                        }
                    }

                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        velocityTracker?.clear()
                        // On ACTION_CANCEL visibility is left unchanged; after a drag has started,
                        // the drag listener restores it on drop or on drag end.
                        if (event.action == MotionEvent.ACTION_UP) view.visibility =
                            View.VISIBLE
                        isScrolling = false
                        true
                    }

                    else -> view.onTouchEvent(event)
                }
            }
        }
    }

    /**
     * The ClipData carries the view id as plain text, while localState passes the view itself,
     * which the drag listener reads back. The view is hidden so only its shadow appears to move.
     */
    private fun startDragging(view: View, event: MotionEvent, logListener: ((String) -> Unit)?) {
        if (isDragging) return
        isDragging = true
        if (view.id == View.NO_ID) logListener?.invoke("DragDropHelper: OnTouchListener view has no ID")

        val xPoint = event.x
        val yPoint = event.y
        val data = ClipData(
            view.id.toString(),
            arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN),
            ClipData.Item(view.id.toString())
        )
        val shadowBuilder = object : View.DragShadowBuilder(view) {
            override fun onProvideShadowMetrics(outShadowSize: Point, outShadowTouchPoint: Point) {
                if (outShadowSize.x < 0 || outShadowSize.y < 0 || outShadowTouchPoint.x < 0 || outShadowTouchPoint.y < 0)
                    ConsumerLog.i(
                        "DRAG_DROP wrong values: \n" +
                            "Drag shadow dimensions must not be negative: \n" +
                            "outShadowSize:$outShadowSize \n" +
                            "outShadowTouchPoint: $outShadowTouchPoint\n" +
                            "xPoint: $xPoint, yPoint: $yPoint"
                    )

                // The base call sizes the shadow like the view and centres the touch point. The
                // override then records the shadow height and pins the touch point to where the
                // finger pressed, clamped at 0.
                super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint)
                shadowHeight = outShadowSize.y
                outShadowTouchPoint.set(max(xPoint.toInt(), 0), max(yPoint.toInt(), 0))
            }
        }
        view.startDragCompat(data, shadowBuilder, view, 0)
        view.visibility = View.INVISIBLE
    }

    // Handles auto scrolling, highlighting of the focused container and moving of the dropped view
    private fun getDetailedDragListener(
        onDragFinished: (View) -> Unit,
        logListener: ((String) -> Unit)? = null,
        dragViewsFunction: (View, ViewGroup, Float) -> Unit
    ) =
        View.OnDragListener { destinationView, event ->
            when (event.action) {
                // Returning true from ACTION_DRAG_STARTED is what keeps this container receiving
                // the later events of this drag.
                DragEvent.ACTION_DRAG_STARTED -> {
                    releaseAutoScroll()
                    true
                }

                DragEvent.ACTION_DRAG_LOCATION -> {
                    // The y is in the container's coordinates and is compared against scrollY
                    // inside autoScrollView. Nothing happens when no scroll view is focused.
                    autoScrollView(event.y.toInt(), focusedAutoScrollView)
                    true
                }

                DragEvent.ACTION_DRAG_ENTERED -> {
                    // The container's grandparent is expected to be its ScrollView. The safe cast
                    // yields null otherwise, which disables both highlighting and auto-scroll for
                    // that container.
                    focusedAutoScrollView =
                        (destinationView.parent.parent as? ScrollView)
                    setBackgroundColorFilter(focusedAutoScrollView)
                    true
                }

                DragEvent.ACTION_DRAG_EXITED -> {
                    removeBackgroundColorFilter(focusedAutoScrollView)
                    // releaseAutoScroll also nulls the focused scroll view, so later location
                    // events cannot scroll the column that was left.
                    releaseAutoScroll()
                    true
                }

                // A drop onto a different column always moves the view. A drop onto its own column
                // moves it only in the destination, which allows reordering there; a source item
                // dropped back onto the source just becomes visible again.
                DragEvent.ACTION_DROP -> {
                    removeBackgroundColorFilter(focusedAutoScrollView)
                    val dragView = event.localState as? View
                    if (dragView == null) {
                        logListener?.invoke("DragDropHelper: DragEvent.ACTION_DROP: event.localState == null or can't be casted to view: ${event.localState}")
                        return@OnDragListener false
                    }

                    dragView.visibility = View.VISIBLE
                    val activeLayout = destinationView as ViewGroup

                    if (activeLayout.id == View.NO_ID)
                        logListener?.invoke("DragDropHelper: OnDragListener view has no ID")

                    if (activeLayout.id != (dragView.parent as ViewGroup).id || canSameParentDrag(activeLayout.id))
                        dragViewsFunction(dragView, activeLayout, event.y)
                    true
                }

                // The system sends ACTION_DRAG_ENDED to every listener that accepted the drag, so
                // visibility is restored even when the drop failed or landed outside both columns.
                // The callback fires only on success, and only from the column that now holds the
                // view.
                DragEvent.ACTION_DRAG_ENDED -> {
                    removeBackgroundColorFilter(focusedAutoScrollView)
                    val dragView = event.localState as? View
                    if (dragView == null) {
                        logListener?.invoke("DragDropHelper: DragEvent.ACTION_DRAG_ENDED: event.localState == null or can't be casted to view: ${event.localState}")
                        return@OnDragListener false
                    }

                    dragView.visibility = View.VISIBLE
                    // Callback after a drag event ended in one of the containers
                    if (event.result && destinationView.id == (dragView.parent as View).id)
                        onDragFinished(dragView)
                    true
                }

                else -> false
            }
        }

    // Views can only be reordered within the same parent when that parent is the destination container
    private fun canSameParentDrag(dragDestinationId: Int) =
        dragDestinationId == containerDestinationGroup.id

    /**
     * A container not yet in the map counts as not scrollable, so before its posted update every
     * move on it starts a drag.
     */
    private fun canConstraintLayoutScroll(containerId: Int) =
        mapOfScrollableLayouts[containerId] ?: false

    /**
     * Example: a 900 px container under a 600 px scroll view is stored as scrollable; a 500 px
     * container is not.
     */
    private fun updateMapOfScrollChildren(childOfScrollView: ViewGroup) {
        mapOfScrollableLayouts[childOfScrollView.id] =
            childOfScrollView.height > getScrollParentHeightForView(childOfScrollView.id)
    }

    /**
     * Unknown ids are logged and return 0, so any non-empty view with such an id would count as
     * scrollable.
     */
    private fun getScrollParentHeightForView(viewId: Int) = when (viewId) {
        containerSourceGroup.id -> scrollViewSource.height

        containerDestinationGroup.id, scrollViewDestinationChild.id ->
            scrollViewDestination.height

        else -> {
            ConsumerLog.i("VIEW_ERROR this view is not a child of scrollView ")
            0
        }
    }

    /**
     * Edge zones one shadowHeight tall sit at the top and bottom of the visible area. Each step
     * moves by shadowHeight, clamped to 0 and to the maximum scroll. Example: scrollY 200,
     * viewport 600, child 1500, shadowHeight 100. y 250 < 300 sets the goal to 100; y 750 > 700
     * sets the goal to min(300, 900) = 300.
     */
    private fun autoScrollView(y: Int, scrollView: ScrollView?) {
        scrollView ?: return
        if (isAutoScrolling) return

        val childView = scrollView.getChildAt(0) as ConstraintLayout
        if (scrollView.height >= childView.height) return

        // Scroll Up
        if (scrollView.scrollY != 0 && y < scrollView.scrollY + shadowHeight) {
            autoScrollGoal = max(scrollView.scrollY - shadowHeight, 0)
            animateAutoScroll()
        }
        //Scroll Down
        else if (scrollView.scrollY + scrollView.height != childView.height &&
            y > scrollView.scrollY + scrollView.height - shadowHeight
        ) {
            autoScrollGoal = min(scrollView.scrollY + shadowHeight, childView.height - scrollView.height)
            animateAutoScroll()
        }
    }

    /**
     * Only one step runs at a time. isAutoScrolling is cleared by onScrollListener when scrollY
     * reaches the goal, or by releaseAutoScroll. The animator drives the focused view's scrollY
     * property.
     */
    private fun animateAutoScroll() {
        if (isAutoScrolling) return
        isAutoScrolling = true

        autoScrollAnimator?.cancel()
        autoScrollAnimator = ObjectAnimator.ofInt(
            focusedAutoScrollView,
            "scrollY",
            autoScrollGoal
        ).apply { duration = autoScrollDuration }
        autoScrollAnimator?.start()
    }

    /**
     * Resets all auto-scroll state. The next ACTION_DRAG_ENTERED must refocus a scroll view before
     * scrolling can resume.
     */
    private fun releaseAutoScroll() {
        autoScrollAnimator?.cancel()
        focusedAutoScrollView = null
        isAutoScrolling = false
    }

    /**
     * Compares each child with the sentence at the same index. A match gets the green tint and the
     * correct icon; a mismatch gets the red tint and the wrong icon. Removing the touch listeners
     * makes the items no longer draggable.
     */
    private fun checkGroupAnswer(parent: ConstraintLayout, wordsList: List<String>) {
        val color = ContextCompat.getColor(context, R.color.consumer_kit_green)
        val colorWrong = ContextCompat.getColor(context, R.color.consumer_kit_dark_red)
        val iconDimension = resources.getDimensionPixelSize(R.dimen.consumer_kit_code_6)
        parent.forEachIndexed { index, child ->
            (child as? TextView)?.let {
                it.setTextColorCompat(R.color.consumer_kit_dark_color)
                it.setOnTouchListener(null)

                if (wordsList[index] == it.text.toString()) {
                    it.background?.applyColorFilterIn(color)
                    interactiveSlideHelper.addResultImageOnEndCenter(
                        it,
                        R.drawable.consumer_kit_ic_correct,
                        iconDimension
                    )
                } else {
                    interactiveSlideHelper.addResultImageOnEndCenter(
                        it,
                        R.drawable.consumer_kit_ic_wrong,
                        iconDimension
                    )
                    it.background?.applyColorFilterIn(colorWrong)
                }
            }
        }
    }

    /**
     * Inflating with a root attaches the new view and returns the parent, so the view is fetched
     * as the last child. It gets a generated id so that ConstraintSet and the drag code can
     * address it, and it is constrained below the previous item.
     */
    private fun bindSource(sourceParent: ConstraintLayout, wordsList: List<String>) {
        wordsList.forEach { value ->
            View.inflate(context, R.layout.consumer_kit_layout_drag_drop_sort_text_view, sourceParent)
            val textView = (sourceParent.getChildAt(sourceParent.childCount - 1) as TextView).apply {
                this.id = View.generateViewId()
                text = value
            }

            constrainViewAtColumnPosition(
                parent = sourceParent,
                newViewId = textView.id,
                newViewIndex = sourceParent.childCount - 1,
                marginTop = itemMargin,
                marginStart = itemMargin,
                marginEnd = feedbackMarginEnd
            )
        }
    }

    /**
     * Refills the source column with the sentences in the correct order, tinted yellow with a
     * warning icon. No touch listeners are attached to these views, so they cannot be dragged.
     */
    private fun showHintAnswer(
        parent: ConstraintLayout,
        wordsList: List<String>
    ) {
        parent.removeAllViews()
        bindSource(parent, wordsList)
        val color = ContextCompat.getColor(context, R.color.consumer_kit_yellow)
        val darkColor = ContextCompat.getColor(context, R.color.consumer_kit_dark_color)
        val iconDimension = resources.getDimensionPixelSize(R.dimen.consumer_kit_code_6)

        parent.forEach { child ->
            (child as TextView).apply {
                setTextColor(darkColor)
                background?.applyColorFilterIn(color)
                interactiveSlideHelper.addResultImageOnEndCenter(
                    child,
                    R.drawable.consumer_kit_ic_warning,
                    iconDimension
                )
            }
        }
    }

    /**
     * Clones the parent's current constraints so that only this view's end margin changes when
     * they are applied back.
     */
    private fun setMarginEnd(view: View, marginEnd: Int) {
        ConstraintSet().apply {
            clone(view.parent as ConstraintLayout)
            setMargin(view.id, ConstraintSet.END, marginEnd)
        }.applyTo(view.parent as ConstraintLayout)
    }

    /**
     * Tints the background behind the focused scroll view blue. A null or unrelated id changes
     * nothing.
     */
    private fun setBackgroundColorFilter(scrollView: View?) {
        when (scrollView?.id) {
            scrollViewDestination.id -> {
                destinationBackground.background?.applyColorFilterIn(
                    ContextCompat.getColor(context, R.color.consumer_kit_blue)
                )
                destinationBackground.invalidate()
            }

            scrollViewSource.id -> {
                sourceBackground.background?.applyColorFilterIn(
                    ContextCompat.getColor(context, R.color.consumer_kit_blue)
                )
                sourceBackground.invalidate()
            }
        }
    }

    /**
     * Mirrors setBackgroundColorFilter by clearing the tint from the same background.
     */
    private fun removeBackgroundColorFilter(scrollView: View?) {
        when (scrollView?.id) {
            scrollViewDestination.id -> {
                destinationBackground.background?.clearColorFilter()
                destinationBackground.invalidate()
            }

            scrollViewSource.id -> {
                sourceBackground.background?.clearColorFilter()
                sourceBackground.invalidate()
            }
        }
    }
}
