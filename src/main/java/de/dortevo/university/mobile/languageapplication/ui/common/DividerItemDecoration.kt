/*
 * Reserves room for a divider drawable after each list item and paints it into that room, below
 * the item or to its right depending on orientation. getItemOffsets widens each item's rect by the
 * divider's intrinsic height or width, and onDraw paints the divider into exactly that gap. Both
 * use the same size and the same isSkipped test, which keeps the painted dividers lined up with
 * the reserved space.
 */
package de.dortevo.university.mobile.languageapplication.ui.common

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Draws the divider after each item: below it, or beside it when the list runs left to right.
 * With skip_last the last item gets none. A null divider draws nothing.
 */
class DividerItemDecoration(
    private val divider: Drawable?,
    private val skip_last: Boolean,
    private val leftToRight: Boolean
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (divider == null || isSkipped(view, parent)) return
        if (leftToRight) outRect.right = divider.intrinsicWidth else outRect.bottom = divider.intrinsicHeight
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        divider ?: return
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (isSkipped(child, parent)) continue
            val params = child.layoutParams as RecyclerView.LayoutParams
            if (leftToRight) {
                // The divider starts just past the child's right margin and spans the parent's
                // height minus its top and bottom padding.
                val left = child.right + params.rightMargin
                divider.setBounds(left, parent.paddingTop, left + divider.intrinsicWidth, parent.height - parent.paddingBottom)
            } else {
                val top = child.bottom + params.bottomMargin
                divider.setBounds(parent.paddingLeft, top, parent.width - parent.paddingRight, top + divider.intrinsicHeight)
            }
            divider.draw(canvas)
        }
    }

    /**
     * The last adapter position is itemCount minus one, so with 5 items only position 4 is
     * skipped.
     */
    private fun isSkipped(view: View, parent: RecyclerView): Boolean =
        skip_last && parent.getChildAdapterPosition(view) == (parent.adapter?.itemCount ?: 0) - 1
}
