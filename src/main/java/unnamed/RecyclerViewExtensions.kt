package unnamed

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

// Sizes the grid to as many columns of columnWidth as fit, and keeps it in step with later layouts.
fun RecyclerView.autoFitColumns(columnWidth: Int, callback: (() -> Unit)?) {
    // Deferred until after the first layout, so measuredWidth holds the real width, not zero.
    post {
        layoutManager = GridLayoutManager(context, (measuredWidth / columnWidth).coerceAtLeast(1))
        viewTreeObserver.addOnGlobalLayoutListener {
            val manager = layoutManager as GridLayoutManager
            val spanCount = manager.spanCount
            // GridLayoutManager rejects a span count below one; a width of 1080 over 300 gives 3.
            val newSpanCount = (measuredWidth / columnWidth).coerceAtLeast(1)
            if (spanCount != newSpanCount) {
                manager.spanCount = newSpanCount
                adapter?.notifyDataSetChanged()
            }
        }
        callback?.invoke()
    }
}
