/*
 * Implements view drag and drop. A touch listener starts a platform drag on a single-finger press,
 * with the touched view as local state and a shadow held at the finger's offset, then hides the
 * view. Drag listeners set on container ViewGroups tint the container on enter and clear the tint
 * on exit. On drop they move the dragged view into the container through a pluggable function; the
 * default dragViews either appends the view or swaps it with the container's first child. On drag
 * end they make the view visible again and call onDragFinished when the drop succeeded into that
 * container. constrainViewAtColumnPosition stacks one child into a vertical ConstraintLayout
 * column.
 */
package de.dortevo.university.consumerkit.slide.dragdrop

import android.content.ClipData
import android.content.ClipDescription
import android.graphics.Point
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.util.applyColorFilterIn
import de.dortevo.university.consumerkit.util.clearBackgroundColorTint

/**
 * The function you should use to start a drag event of a views
 */
fun View.startDragCompat(data: ClipData, shadowBuilder: View.DragShadowBuilder, myLocalState: Any, flags: Int) {
    // The myLocalState passed here comes back as event.localState, which is how the drag listeners
    // below recover the dragged View.
    startDragAndDrop(data, shadowBuilder, myLocalState, flags)
}

/**
 * The default function to drag views in the nested layouts, you can using your own if you want
 *
 * @param dragView: The view that has been ot be dragged
 * @param dragResultLayout: The new parent layout of the drag view
 * @param viewLayoutParams: A function to set the layout params of the dragged view(s) after dragging
 */
fun dragViews(dragView: View, dragResultLayout: ViewGroup, viewLayoutParams: ((View) -> ViewGroup.LayoutParams)?) {
    // getChildAt returns null for an empty layout, so an empty target receives the view and a
    // filled one has its first child swapped out.
    val currentView = dragResultLayout.getChildAt(0)

    // the layout params will be used for switching the views
    val dragViewLayoutParams = dragView.layoutParams
    // The params were captured before reparenting so the displaced view can take over the slot the
    // dragged view came from.
    if (currentView == null) dragViewToParent(dragView, dragResultLayout)
    else switchViewParents(currentView, dragView)
    // New params for the dragged view are applied after it is reparented, so they are built for
    // its new parent.
    viewLayoutParams?.let { dragView.layoutParams = it(dragView) }
    // The displaced view gets the dragged view's old params; this does nothing when the target was
    // empty.
    currentView?.layoutParams = dragViewLayoutParams
}

/**
 * The view is removed from its old parent first because addView throws when the child still has a
 * parent; a view without a parent fails on the cast.
 */
fun dragViewToParent(viewToDrag: View, parentResult: ViewGroup){
    (viewToDrag.parent as ViewGroup).removeView(viewToDrag)
    parentResult.addView(viewToDrag)
}

fun switchViewParents(viewToReplace: View, viewToDrag: View) {
    // A view dropped onto itself, or onto a view sharing its id, is left where it is.
    if (viewToReplace.id == viewToDrag.id) return
    val dragViewParent = viewToDrag.parent as ViewGroup
    val dragResultParent = viewToReplace.parent as ViewGroup
    // Both views are detached before either is re-added, since neither may be added while it still
    // has a parent; each ends up last in its new parent, not at the other's old index.
    dragResultParent.removeView(viewToReplace)
    dragViewParent.removeView(viewToDrag)
    dragViewParent.addView(viewToReplace)
    dragResultParent.addView(viewToDrag)
}

/**
 * The returned listener starts a drag immediately on ACTION_DOWN and treats ACTION_UP as a click.
 */
fun getTouchListener(
    logListener: ((String) -> Unit)? = null,
    //background used while the shadow is drawn, current background if null
    shadowDrawableRes : Int? = null,
    //Called after shadow drawn
    afterShadowDrawn: ((View) -> Unit)? = null
): View.OnTouchListener {
    return View.OnTouchListener { view, motionEvent ->
        val action = motionEvent.action

        // A multi-touch gesture makes the view visible again and falls back to its default touch
        // handling.
        if(motionEvent.pointerCount > 1) {
            view.visibility = View.VISIBLE
            return@OnTouchListener view.onTouchEvent(motionEvent)
        }
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                // start dragging the item touched

                val xPoint = motionEvent.x
                val yPoint = motionEvent.y
                if (view.id == View.NO_ID && logListener != null)
                    logListener("DragDropHelper: OnTouchListener view has no ID")

                // background modifications & clear
                val lastDrawable = if(shadowDrawableRes != null) {
                    val dragViewLastBackDrawable = view.background
                    view.setBackgroundResource(shadowDrawableRes)
                    val lastTints = view.backgroundTintList
                    view.clearBackgroundColorTint()
                    Pair( lastTints, dragViewLastBackDrawable )
                } else null

                // The clip carries the view id as plain text, and the view itself is the local
                // state.
                view.startDragCompat(
                    ClipData(view.id.toString(), arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN), ClipData.Item(view.id.toString())), // data to be dragged
                    object : View.DragShadowBuilder(view) {
                        // The shadow's touch point is set to where the finger pressed; a touch at
                        // (30, 12) keeps the shadow offset so that point stays under the finger.
                        override fun onProvideShadowMetrics(outShadowSize: Point, outShadowTouchPoint: Point?) {
                            super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint)
                            outShadowTouchPoint?.set(xPoint.toInt(), yPoint.toInt())
                        }
                    }, // drag shadow builder
                    view, // local data about the drag and drop operation
                    0 // flags
                )

                // now reset the views
                lastDrawable?.let {
                    // The shadow is built inside startDragAndDrop, so the original background and
                    // tint can be restored straight after it.
                    view.background = it.second
                    view.backgroundTintList = it.first
                }

                afterShadowDrawn?.invoke(view)
                // The real view is hidden while its shadow moves; the drag listeners make it
                // visible again on drop or end.
                view.visibility = View.INVISIBLE

                true
            }
            MotionEvent.ACTION_UP -> {
                view.visibility = View.VISIBLE
                view.performClick()
                true
            }
            else -> { view.onTouchEvent(motionEvent) }
        }
    }
}

/**
 * This listener is meant for container views that accept drops; dragViewsFunction decides how the
 * dragged view is moved.
 */
fun getDragListener(
    onDragFinished: (View) -> Unit,
    logListener: ((String) -> Unit)? = null,
    dragViewLayoutParams : ((View) -> ViewGroup.LayoutParams)? = null,
    dragViewsFunction: (View, ViewGroup, ((View) -> ViewGroup.LayoutParams)?) -> Unit = ::dragViews,
    dragLocationUpdate : OnDragLocationUpdate? = null
): View.OnDragListener {
    return View.OnDragListener { view, event ->
        when (event.action) {
            DragEvent.ACTION_DRAG_STARTED -> {
                // Returning true here keeps this view receiving the rest of the drag's events,
                // including DROP and DRAG_ENDED.
                true
            }
            DragEvent.ACTION_DRAG_ENTERED -> {
                val targetShape = view.background
                // change the shape of the view you drag into
                targetShape?.applyColorFilterIn(ContextCompat.getColor(view.context, R.color.consumer_kit_blue))
                view.invalidate()
                true
            }
            DragEvent.ACTION_DRAG_EXITED -> {
                val targetShape = view.background
                targetShape?.clearColorFilter()
                view.invalidate()
                true
            }
            DragEvent.ACTION_DROP -> {
                view.background?.clearColorFilter()
                view.invalidate()
                if (event.localState != null && event.localState is View) {
                    val dragView = (event.localState as View)
                    dragView.visibility = View.VISIBLE

                    val dropParent = view as ViewGroup
                    if (view.id == View.NO_ID && logListener != null)
                        logListener("DragDropHelper: OnDragListener view has no ID")

                    // Dropping into the container that already holds the view moves nothing but
                    // still reports success; containers are compared by id.
                    if (dropParent.id != (dragView.parent as ViewGroup).id)
                        dragViewsFunction(dragView, dropParent, dragViewLayoutParams)
                    return@OnDragListener true
                } else {
                    view.background?.clearColorFilter()
                    view.invalidate()
                    logListener?.let { it("DragDropHelper: DragEvent.ACTION_DROP: event.localState == null or can't be casted to view: ${event.localState}") }
                    return@OnDragListener false
                }
            }
            DragEvent.ACTION_DRAG_ENDED -> {
                if (event.localState != null && event.localState is View){
                    val dragView = event.localState as View
                    dragView.visibility = View.VISIBLE

                    view.background?.clearColorFilter()
                    view.invalidate()

                    // DRAG_ENDED reaches every listening container, so only the one now parenting
                    // the view, after a successful drop, calls onDragFinished; this also fires for
                    // a drop back into the same parent.
                    if (event.result && view.id == (dragView.parent as View).id) onDragFinished(dragView)
                    return@OnDragListener true
                }
                view.background?.clearColorFilter()
                view.invalidate()
                logListener?.let { it("DragDropHelper: DragEvent.ACTION_DRAG_ENDED: event.localState == null or can't be casted to view: ${event.localState}") }
                return@OnDragListener false
            }
            DragEvent.ACTION_DRAG_LOCATION -> {
                // event.y is relative to this view, so adding top moves it into the parent's
                // coordinates; for example top 200 plus y 35 gives 235.
                dragLocationUpdate?.onDragLocationUpdate(view, view.top + event.y.toInt())
                true
            }
            else -> false
        }
    }
}

/**
 * This variant hands drops over as a DropObject with the drop point, can allow drops into the same
 * parent, and lets callers replace the enter and exit tinting and react when a drag ends.
 */
fun getDetailedDragListener(
    onDragFinished: (View) -> Unit,
    logListener: ((String) -> Unit)? = null,
    dragViewLayoutParams : ((View) -> ViewGroup.LayoutParams)? = null,
    dragViewsFunction: (DropObject, ((View) -> ViewGroup.LayoutParams)?) -> Unit,
    dragLocationUpdate : OnDragLocationUpdate? = null,
    allowSameParentDrag : Boolean = false,
    onDragEnteredFun: ((View, View) -> Unit)? = null, // here dragged view is never null
    onDragExitedFun: ((View) -> Unit)? = null,
    onDragClear: (() -> Unit)? = null
): View.OnDragListener {
    return View.OnDragListener { view, event ->
        when (event.action) {
            DragEvent.ACTION_DRAG_STARTED -> {
                true
            }
            DragEvent.ACTION_DRAG_LOCATION -> {
                dragLocationUpdate?.onDragLocationUpdate(view, view.top + event.y.toInt())
                true
            }
            DragEvent.ACTION_DRAG_ENTERED -> {
                val draggingView : View? = (event.localState as? View)
                val draggingParent : ViewGroup? = draggingView?.parent as? ViewGroup
                val draggingParentId : Int = draggingParent?.id ?: View.NO_ID
                // The custom enter callback runs only for a container other than the dragged
                // view's current parent; otherwise the default blue tint is used.
                if(draggingView != null && onDragEnteredFun != null && draggingParentId != view.id)
                    onDragEnteredFun(view, draggingView)
                else
                    applyFilterOnView(view, R.color.consumer_kit_blue)
                true
            }
            DragEvent.ACTION_DRAG_EXITED -> {
                val draggingView : View? = (event.localState as? View)
                val draggingParent : ViewGroup? = draggingView?.parent as? ViewGroup
                val draggingParentId : Int = draggingParent?.id ?: View.NO_ID
                // The exit callback needs both callbacks set and the same parent test as enter, so
                // a container that got onDragEnteredFun gets onDragExitedFun, and others simply
                // lose the tint.
                if(draggingView != null && onDragEnteredFun != null && onDragExitedFun != null && draggingParentId != view.id)
                    onDragExitedFun(view)
                else
                    clearFilterOnView(view)
                true
            }
            DragEvent.ACTION_DROP -> {
                clearFilterOnView(view)
                val dragView = (event.localState as? View)
                if (dragView != null) {
                    dragView.visibility = View.VISIBLE
                    val dropParent = view as ViewGroup
                    if (view.id == View.NO_ID && logListener != null)
                        logListener("DragDropHelper: OnDragListener view has no ID")

                    // With allowSameParentDrag set, a drop into the view's own container is passed
                    // on too, for example to reorder by the drop point; event.x and y are relative
                    // to the drop view.
                    if (dropParent.id != (dragView.parent as ViewGroup).id || allowSameParentDrag)
                        dragViewsFunction(DropObject(dragView, dropParent, event.x.toInt(), event.y.toInt()), dragViewLayoutParams)
                    true
                } else {
                    clearFilterOnView(view)
                    logListener?.let { it("DragDropHelper: DragEvent.ACTION_DROP: event.localState == null or can't be casted to view: ${event.localState}") }
                    false
                }
            }
            DragEvent.ACTION_DRAG_ENDED -> {
                val dragView = event.localState as? View
                if (dragView != null) {
                    dragView.visibility = View.VISIBLE
                    clearFilterOnView(view)
                    // onDragClear runs on every listening container that receives DRAG_ENDED with
                    // a view as local state, so it can fire several times per drag.
                    onDragClear?.invoke()
                    if (event.result && view.id == (dragView.parent as View).id)
                        onDragFinished(dragView)
                    true
                } else {
                    clearFilterOnView(view)
                    logListener?.let { it("DragDropHelper: DragEvent.ACTION_DRAG_ENDED: event.localState == null or can't be casted to view: ${event.localState}") }
                    false
                }
            }
            else -> false
        }
    }
}

fun applyFilterOnView(view: View, colorRes: Int) {
    view.background?.applyColorFilterIn(ContextCompat.getColor(view.context, colorRes))
    view.invalidate()
}
fun clearFilterOnView(view: View){
    view.background?.clearColorFilter()
    view.invalidate()
}

/**
 * The child with newViewId must already sit at newViewIndex. Its top links to the previous child's
 * bottom, or to the parent's top at index 0. Its start and end link to the parent, and the next
 * child's top moves below it. marginTop is used for both vertical links. Index 2 links to child 1,
 * and child 3 is chained below it.
 */
fun constrainViewAtColumnPosition(parent: ConstraintLayout, newViewId : Int, newViewIndex : Int, marginStart : Int, marginTop : Int, marginEnd: Int) {
    val nextView = parent.getChildAt(newViewIndex+1)
    // At index 0 this is getChildAt(-1), which is null, so the link falls back to PARENT_ID.
    val lastView = parent.getChildAt(newViewIndex-1)
    val constraintSet = ConstraintSet()
    constraintSet.clone(parent)
    val lastViewId = lastView?.id ?: ConstraintSet.PARENT_ID
    nextView?.let { constraintSet.connect(it.id, ConstraintSet.TOP, newViewId, ConstraintSet.BOTTOM, marginTop) }
    constraintSet.connect(newViewId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, marginStart)
    constraintSet.connect(newViewId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, marginEnd)
    constraintSet.connect(newViewId, ConstraintSet.TOP, lastViewId, when(newViewIndex){ 0 -> ConstraintSet.TOP else -> ConstraintSet.BOTTOM }, marginTop)
    constraintSet.applyTo(parent)
}
