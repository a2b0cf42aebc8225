package de.dortevo.university.consumerkit.slide.dragdrop.sequenceranking

import android.animation.ObjectAnimator
import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.content.res.Resources
import android.graphics.Point
import android.view.DragEvent
import android.view.Gravity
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

import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.log.ConsumerLog
import de.dortevo.university.consumerkit.slide.dragdrop.startDragCompat
import de.dortevo.university.consumerkit.util.applyColorFilterIn
import de.dortevo.university.consumerkit.util.getIntegerLong
import de.dortevo.university.consumerkit.util.Text
import de.dortevo.university.consumerkit.validation.StringListValidation

import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.min

/**
 * Base class for the sequence ranking drag and drop slide.
 * It manages the item views in the source and destination containers, dragging items between
 * the two containers and auto scrolling of the surrounding scroll views while dragging.
 */
abstract class SequenceRanking constructor(parentLayout: ConstraintLayout) {

    protected val context: Context = parentLayout.context
    protected val resources: Resources = context.resources

    protected val itemMargin: Int =
        resources.getDimensionPixelSize(R.dimen.consumer_kit_code_6)

    protected val feedbackMarginStart: Int =
        resources.getDimensionPixelSize(R.dimen.consumer_kit_ranking_feedback_margin_start)
    protected val autoScrollDuration = getIntegerLong(context, R.integer.consumer_kit_scroll_animation)
    protected val numberViews = mutableListOf<View>()
    protected val containerViews = mutableListOf<View>()
    protected var shadowHeight = 0
    private var mapOfScrollableLayouts = mutableMapOf<Int, Boolean>()
    private val xyPercentage = 0.75
    private var velocityTracker: VelocityTracker? = null

    /**
     * Set while the user scrolls a container, so that the move is not treated as a drag.
     */
    private var isScrolling = false

    /**
     * This boolean ensures, that the auto scrolling is only canceled once the correct goal is reached
     * It is set to true, once the animation with the requested goal is started.
     */
    private var isAutoScrolling = false
    private var isDragging = false
    protected val touchListener: View.OnTouchListener by lazy {
        getTouchListener { ConsumerLog.i("DRAG_DROP $it") }
    }
    protected val dragListener: View.OnDragListener by lazy {
        getDetailedDragListener(
                onDragFinished = { },
                logListener = { message ->
                    ConsumerLog.i(
                            "DRAG_DROP $message"
                    )
                },
                dragViewsFunction = ::moveViews
        )
    }

    /**
     * Ensures that autoscrolling is interrupted as soon as the current goal is reached.
     */
    private val onScrollListener = ViewTreeObserver.OnScrollChangedListener {
        focusedAutoScrollView?.also { scrollView ->
            if (scrollView.scrollY == autoScrollGoal) {
                isAutoScrolling = false
            }
        }
    }
    /**
     *  Provides a seamless experience by automatically scrolling according to the users drag position
     */
    private val onScrollDragListener = View.OnDragListener { v, event ->
        when (event.action) {
            // Returning true here is what subscribes this view to the later events of the same
            // drag.
            DragEvent.ACTION_DRAG_STARTED -> {
                // Accept the drag so that location events are received
            }

            DragEvent.ACTION_DRAG_ENTERED -> {
                focusedAutoScrollView = v as? ScrollView
            }

            DragEvent.ACTION_DRAG_LOCATION -> {
                // Drag coordinates on the scroll view are relative to its viewport. Adding scrollY
                // converts them to content coordinates, which is what autoScrollView compares
                // against.
                autoScrollView((focusedAutoScrollView?.scrollY ?: 0) + event.y.toInt(), focusedAutoScrollView)
            }
            else -> return@OnDragListener false
        }
        return@OnDragListener true
    }


    /**
     * Used in order for ScrollAnimator to have a way to cancel the scrolling when the goal is reached.
     */
    private var focusedAutoScrollView: ScrollView? = null
    /**
     * ObjectAnimator with which a smooth transition is made to the user to the autoScrollGoal
     */
    protected var autoScrollAnimator: ObjectAnimator? = null
    /**
     * Used to indicate the end goal of the animator.
     */
    private var autoScrollGoal: Int = 0

    protected val scrollViewDestination: ScrollView = parentLayout.findViewById(R.id.scrollViewDestination)
    /**
     * Container used only for the destination area, will have autoscrolling applied to it.
     */
    protected val containerDestinationGroup: ConstraintLayout = parentLayout.findViewById(R.id.containerDestinationGroup)
    protected val scrollViewSource: ScrollView = parentLayout.findViewById(R.id.scrollViewSource)
    /**
     * Container used only for the source area, will have autoscrolling applied to it.
     */
    protected val containerSourceGroup: ConstraintLayout = parentLayout.findViewById(R.id.containerSourceGroup)

    /**
     * Recycles the [velocityTracker] and releases the auto scrolling.
     */
    fun onDestroy() {
        // The tracker is recycled, so a later ACTION_DOWN obtains a new one.
        velocityTracker?.recycle()
        velocityTracker = null
        scrollViewDestination.viewTreeObserver.removeOnScrollChangedListener(onScrollListener)
        scrollViewSource.viewTreeObserver.removeOnScrollChangedListener(onScrollListener)
        releaseAutoScroll()
    }

    /**
     * Validates the order of the views according to the correct answer.
     * We validate this by iterating over all  views in the destination view, getting the item texts
     * and compare them with the correct order of texts.
     */
    fun getAnswer(content: DragDropSequenceRankingContent): Boolean {
        // Only item containers are ViewGroups. Child order is the on-screen order, and the first
        // child of each item is its text.
        val answer = containerDestinationGroup.children.filter { it is ViewGroup }.map {
            ((it as ViewGroup).getChildAt(0) as TextView).text.toString()
        }.toList()
        return StringListValidation(
            content.sentences,
            answer
        ).isAnswerValid()
    }

    /**
     * If the task is finished by checking and showing to the user the result of his answer,
     * we disable the drop on all items in both destination and source views.
     */
    open fun showAnswerResult(content: DragDropSequenceRankingContent) {
        // Only the items lose their drag listeners; the scroll view listeners that drive auto
        // scrolling stay attached.
        val setDragListenerToNullInDestinationGroup = containerDestinationGroup as ViewGroup
        // Set OnDragListener to null for all items in the destination area
        for (i in 0 until setDragListenerToNullInDestinationGroup.childCount) {
            val child = setDragListenerToNullInDestinationGroup.getChildAt(i)
            child.setOnDragListener(null)
        }
        val setDragListenerToNullInSourceGroup = containerSourceGroup as ViewGroup
        // Set OnDragListener to null for all items in the source area
        for (j in 0 until setDragListenerToNullInSourceGroup.childCount) {
            val child = setDragListenerToNullInSourceGroup.getChildAt(j)
            child.setOnDragListener(null)
        }
    }

    /**
     * Can be overriden by subclasses
     * @param state As defined in the implementing Subclasses
     */
    open fun setIsDragging(state: Boolean, view: View) {
        isDragging = state
    }

    protected fun setListeners() {
        scrollViewDestination.viewTreeObserver.addOnScrollChangedListener(onScrollListener)
        scrollViewSource.viewTreeObserver.addOnScrollChangedListener(onScrollListener)
        // Connection needed for Drag & Drop when using the scrollview to scroll
        scrollViewDestination.apply {
            // Both scroll views share one listener. focusedAutoScrollView, set on ENTERED, decides
            // which one scrolls.
            setOnDragListener(onScrollDragListener)
        }
        scrollViewSource.apply {
            setOnDragListener(onScrollDragListener)
        }
    }

    protected fun removeViewFromParent(parent: ConstraintLayout, dragView: View) {
        val index = parent.indexOfChild(dragView)
        // The neighbours are read before removal because indices shift afterwards. For the first
        // child, index - 1 is out of range and getChildAt returns null.
        val previousView = parent.getChildAt(index - 1)
        val nextView = parent.getChildAt(index + 1)
        parent.removeView(dragView)
        // If the removed view was last, no view hangs below it, so no constraint needs re-linking.
        if (nextView == null) return
        // Connect the top of the following view to the bottom of the previous view, or to the top of the parent.
        val constraintSet = ConstraintSet()
        constraintSet.clone(parent)
        // 0 is ConstraintSet.PARENT_ID, so the first remaining view is tied to the parent's top.
        val constraintId = previousView?.id ?: 0
        val constraintSideTo =
            if (previousView != null) ConstraintSet.BOTTOM else ConstraintSet.TOP
        constraintSet.connect(
            nextView.id,
            ConstraintSet.TOP,
            constraintId,
            constraintSideTo,
            itemMargin
        )
        constraintSet.applyTo(parent)
    }

    /**
     * Keeps track of all children who should be scrollable
     * @param childOfScrollView Container that is scrollable if it is taller than its scroll view
     */
    protected fun updateMapOfScrollChildren(childOfScrollView: ViewGroup) {
        // Defines a value in regards to the visible parentlayout if children overflow the parentlayout thus should be scrollable
        val scrollDelta = childOfScrollView.height > getScrollParentHeightForView(childOfScrollView.id)
        // Reads laid-out heights, so it must run after layout. An id that is neither container
        // gets a parent height of 0, so it counts as scrollable whenever it has any height.
        mapOfScrollableLayouts[childOfScrollView.id] = scrollDelta
    }

    protected val itemContainer: ConstraintLayout
        get() = ConstraintLayout(context).apply {
            id = View.generateViewId()
            layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            minHeight = resources.getDimensionPixelSize(R.dimen.consumer_kit_drag_drop_letter_size)
        }

    protected fun addTextView(parent: ConstraintLayout, text: String): TextView {
        View.inflate(context, R.layout.consumer_kit_layout_drag_drop_sort_text_view, parent)
        // Inflating with a parent attaches the new view as the last child, which is why the last
        // index is read back.
        return (parent.getChildAt(parent.childCount - 1) as TextView).apply {
            id = View.generateViewId()
            Text.setText(text, this)
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
        }
    }

    private fun autoScrollView(y: Int, scrollView: ScrollView?) {
        // While an animation runs, no new goal is set. The flag is cleared only when the scroll
        // listener sees scrollY equal to the goal, or by releaseAutoScroll.
        if (scrollView == null || isAutoScrolling) return
        val scrollChild = scrollView.getChildAt(0) as ConstraintLayout
        // If the content is not taller than the viewport there is nothing to scroll.
        if (scrollView.height >= scrollChild.height) return
        val scrollUpperBound = scrollView.scrollY
        // Scrolls up only when not already at the top and the drag point is within one shadow
        // height of the visible top edge. For example, with scrollY = 300 and shadowHeight = 120,
        // any y below 420 sets the goal to 180. The goal is clamped at 0.
        if (scrollUpperBound != 0 && y < scrollUpperBound + shadowHeight) {
            autoScrollGoal = max(scrollUpperBound - shadowHeight, 0)
            animateAutoScroll()
        } else if (y > scrollView.height + scrollUpperBound - shadowHeight
                && scrollView.height + scrollUpperBound != scrollChild.height
        ) {
            // The goal is clamped to the maximum scroll (child height minus viewport height), so
            // the animator never overshoots the bottom.
            autoScrollGoal = min(scrollUpperBound + shadowHeight, scrollChild.height - scrollView.height)
            animateAutoScroll()
        }
    }

    private fun animateAutoScroll() {
        if (isAutoScrolling) return
        isAutoScrolling = true
        // A previous animator is cancelled so two animations never drive scrollY at once.
        autoScrollAnimator?.cancel()
        autoScrollAnimator = ObjectAnimator
                .ofInt(focusedAutoScrollView, "scrollY", autoScrollGoal)
                .setDuration(autoScrollDuration)
                .also { it.start() }
    }

    private fun releaseAutoScroll() {
        autoScrollAnimator?.cancel()
        focusedAutoScrollView = null
        isAutoScrolling = false
    }

    /**
     * Decides from the touch velocity whether a move scrolls the container or starts dragging the item.
     */
    private fun getTouchListener(logListener: ((String) -> Unit)? = null) =
        View.OnTouchListener { view, event ->
            if (event.pointerCount > 1) {
                // Multi-touch is not handled here. The view is shown again and the event goes to
                // its default handling.
                view.visibility = View.VISIBLE
                return@OnTouchListener view.onTouchEvent(event)
            }
            val mActivePointerId = event.getPointerId(event.actionIndex)
            val action = event.action
            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    if (velocityTracker != null) {
                        velocityTracker?.clear()
                    } else {
                        // Retrieve a new VelocityTracker object to watch the
                        // velocity of a motion.
                        velocityTracker = VelocityTracker.obtain()
                    }
                    velocityTracker?.addMovement(event)
                    isScrolling = false
                }

                MotionEvent.ACTION_MOVE -> {
                    // Once a gesture is taken as a scroll, every later move is passed on
                    // unhandled. Only DOWN, UP or CANCEL reset isScrolling.
                    if (isScrolling) return@OnTouchListener false
                    // The tracker must have been obtained by a preceding ACTION_DOWN in this
                    // listener.
                    velocityTracker!!.addMovement(event)
                    // A unit of 1000 gives velocities in pixels per second.
                    velocityTracker!!.computeCurrentVelocity(1000)
                    val absXValue = velocityTracker!!.getXVelocity(mActivePointerId).absoluteValue
                    val absYValue = velocityTracker!!.getYVelocity(mActivePointerId).absoluteValue
                    // We can scroll if the content inside is taller than the actual height it can use.
                    val scrollableView = view.parent.parent as ViewGroup

                    // A move scrolls the container only if the container was marked scrollable and
                    // the vertical speed, scaled by xyPercentage, beats the horizontal one. For
                    // example, with vy = 1000 px/s the threshold is 750: vx = 700 scrolls, while
                    // vx = 800 starts a drag.
                    val scrollable = canConstraintLayoutScroll(scrollableView.id) && (xyPercentage * absYValue > absXValue)
                    if (scrollable) {
                        releaseAutoScroll()
                        isScrolling = true
                        return@OnTouchListener false
                    } else {
                        startDragging(
                                view = view,
                                event = event,
                                logListener = logListener
                        )
                        return@OnTouchListener true
                    }
                }
                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_UP -> {
                    velocityTracker?.clear()
                    // Only UP restores visibility; after CANCEL the drag listener is relied on to
                    // show the view.
                    if (event.action == MotionEvent.ACTION_UP) view.visibility = View.VISIBLE
                    isScrolling = false
                }
                else -> return@OnTouchListener view.onTouchEvent(event)

            }
            return@OnTouchListener true
        }

    private fun startDragging(view: View, event: MotionEvent, logListener: ((String) -> Unit)? = null) {
        // ACTION_MOVE calls this for every move event, so the flag keeps a single drag per
        // gesture.
        if (isDragging) return
        setIsDragging(true, view)
        if (view.id == View.NO_ID) logListener?.invoke("DragDropHelper: OnTouchListener view has no ID")
        val xPoint = event.x
        val yPoint = event.y
        // The clip carries only the view id as plain text. The view itself travels as the local
        // state, which DROP and ENDED read back.
        val data = ClipData(
                "${view.id}",
                arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN),
                ClipData.Item("${view.id}")
        )
        view.startDragCompat(
                data,
                object : View.DragShadowBuilder(view) {
                    override fun onProvideShadowMetrics(outShadowSize: Point, outShadowTouchPoint: Point) {
                        if (outShadowSize.x < 0
                                || outShadowSize.y < 0
                                || outShadowTouchPoint.x < 0
                                || outShadowTouchPoint.y < 0
                        ) {
                            ConsumerLog.i("DRAG_DROP wrong values: \n" +
                                    "Drag shadow dimensions must not be negative: \n" +
                                    "outShadowSize:$outShadowSize \n" +
                                    "outShadowTouchPoint: $outShadowTouchPoint\n" +
                                    "xPoint: $xPoint, yPoint: $yPoint")
                        }
                        super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint)
                        // The shadow height doubles as the edge band that triggers auto scrolling.
                        shadowHeight = outShadowSize.y
                        // Keeps the finger at the same spot on the shadow as on the view. The
                        // point is clamped so a touch left of or above the view never yields a
                        // negative touch point.
                        outShadowTouchPoint.set(max(xPoint.toInt(), 0), max(yPoint.toInt(), 0))
                    }
                },
                view,
                0
        )
        // The original stays hidden during the drag. DROP, ENDED or ACTION_UP make it visible
        // again.
        view.visibility = View.INVISIBLE
    }

    private fun getDetailedDragListener(
            onDragFinished: (View) -> Unit,
            logListener: ((String) -> Unit)? = null,
            dragViewsFunction: (dragView: View, dragDestinationLayout: ViewGroup, dragYPosition: Float) -> Unit
    ) =
            View.OnDragListener { v, event ->
                when (event.action) {
                    DragEvent.ACTION_DRAG_STARTED -> {
                        // A new drag starts from a clean auto scroll state, dropping any animation
                        // left from the previous one.
                        releaseAutoScroll()
                    }

                    DragEvent.ACTION_DRAG_LOCATION -> {
                        // The item's y inside the scrolled container plus the event's y inside the
                        // item gives the same content coordinate as the scroll view listener.
                        autoScrollView((v.y + event.y).toInt(), focusedAutoScrollView)
                    }
                    DragEvent.ACTION_DRAG_ENTERED -> {
                        val scrollChild = (v.parent.parent) as? ScrollView
                        focusedAutoScrollView = scrollChild
                        v.setBackgroundColorFilter()
                    }
                    DragEvent.ACTION_DRAG_EXITED -> {
                        v.removeBackgroundColorFilter()
                        // cancel animation if already running && ACTION_DRAG_EXITED is called before ACTION_DRAG_ENDED is called
                        releaseAutoScroll()
                    }
                    DragEvent.ACTION_DRAG_ENDED -> {
                        v.removeBackgroundColorFilter()
                        // Without a View as local state, neither visibility nor dragging state can
                        // be restored.
                        if (event.localState == null || event.localState !is View) {
                            logListener?.invoke("DragDropHelper: DragEvent.ACTION_DRAG_ENDED: event.localState == null or can't be " +
                                    "casted to view: ${event.localState}")
                            return@OnDragListener false
                        }
                        val view = event.localState as View
                        view.visibility = View.VISIBLE
                        setIsDragging(false, view)
                        if (event.result) {
                            // Each item listener receives ENDED, but onDragFinished runs only for
                            // the one whose id matches the dragged view's current parent.
                            if (v.id == (view.parent as View).id) {
                                // the drop was already processed and can be finished
                                onDragFinished(view)
                            }
                        }
                    }
                    DragEvent.ACTION_DROP -> {
                        v.removeBackgroundColorFilter()
                        if (event.localState == null || event.localState !is View) {
                            v.removeBackgroundColorFilter()
                            logListener?.invoke("DragDropHelper: DragEvent.ACTION_DROP: event.localState == null or " +
                                    "can't be casted to view: ${event.localState}")
                            return@OnDragListener false
                        }
                        val view = event.localState as View
                        view.visibility = View.VISIBLE

                        val destination = (v as ViewGroup)
                        if (destination.id == View.NO_ID) logListener?.invoke("DragDropHelper: OnDragListener view has no ID")

                        // Only a drop into another container moves the dragged view
                        if (destination.id != (view.parent as ViewGroup).id) dragViewsFunction(view, destination, event.y)

                    }

                    else -> return@OnDragListener false
                }
                return@OnDragListener true
            }

    private fun canConstraintLayoutScroll(containerId: Int): Boolean = mapOfScrollableLayouts.get(containerId) ?: false

    private fun getScrollParentHeightForView(viewId: Int): Int {
        return when (viewId) {
            containerSourceGroup.id -> scrollViewSource.height
            containerDestinationGroup.id -> scrollViewDestination.height
            else -> 0.also {
                ConsumerLog.i("VIEW_ERROR this view is not a child of scrollView ")
            }
        }
    }

    private fun View.setBackgroundColorFilter() {
        if (this is ConstraintLayout) {
            val parentLayout = this as ConstraintLayout
            // The highlight tints both the item's first child and the item container.
            // removeBackgroundColorFilter clears both.
            parentLayout.getChildAt(0)?.background?.applyColorFilterIn(ContextCompat.getColor(this@SequenceRanking.context, R.color.consumer_kit_blue))
            parentLayout.background?.applyColorFilterIn(ContextCompat.getColor(this@SequenceRanking.context, R.color.consumer_kit_blue))
        }
    }

    private fun View.removeBackgroundColorFilter() {
        if (this is ConstraintLayout) {
            val parentLayout = this as ConstraintLayout
            parentLayout.getChildAt(0)?.background?.clearColorFilter()
            parentLayout.background?.clearColorFilter()
        }
    }

    abstract fun bind(mixedInput: List<Pair<String, Int>>, fixedItems: List<Pair<String, Int>>)
    abstract fun moveViews(dragView: View, dragDestinationLayout: ViewGroup, dragYPosition: Float)
}
