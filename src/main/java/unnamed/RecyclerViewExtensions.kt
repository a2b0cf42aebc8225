package unnamed

import android.view.View
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

// Sizes the grid to as many columns of columnWidth as fit, and keeps it in step with later layouts.
fun RecyclerView.autoFitColumns(columnWidth: Int, callback: (() -> Unit)?) {
    // Deferred until after the first layout, so measuredWidth holds the real width, not zero.
    post {
        layoutManager = GridLayoutManager(context, (measuredWidth / columnWidth).coerceAtLeast(1))
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val manager = layoutManager as GridLayoutManager
            val spanCount = manager.spanCount
            // GridLayoutManager rejects a span count below one; a width of 1080 over 300 gives 3.
            val newSpanCount = (measuredWidth / columnWidth).coerceAtLeast(1)
            if (spanCount != newSpanCount) {
                manager.spanCount = newSpanCount
                adapter?.notifyDataSetChanged()
            }
        }
        viewTreeObserver.addOnGlobalLayoutListener(listener)
        // Listens only while the list is in a window, so a list taken out of it is not kept alive.
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = v.viewTreeObserver.addOnGlobalLayoutListener(listener)
            override fun onViewDetachedFromWindow(v: View) = v.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        })
        callback?.invoke()
    }
}
