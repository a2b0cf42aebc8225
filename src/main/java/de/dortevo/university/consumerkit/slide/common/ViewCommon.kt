/*
 * Layout helpers for column views: one sets horizontal margins by column position, the other
 * reports the tallest measured height after every view has run its posted task.
 */
package de.dortevo.university.consumerkit.slide.common

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import de.dortevo.university.consumerkit.R

/**
 * Every column gets the start margin; only the last one (index 2 of size 3) also gets the end
 * margin.
 */
internal fun setColumnViewMargin(view: View, index: Int, size: Int) {
    val params = view.layoutParams as ConstraintLayout.LayoutParams
    params.marginStart =
        view.resources.getDimensionPixelSize(R.dimen.consumer_kit_spacing_start_end)
    if (index == size - 1)
        params.marginEnd =
            view.resources.getDimensionPixelSize(R.dimen.consumer_kit_spacing_start_end)
    view.layoutParams = params
}

/**
 * With an empty list no task is posted, so function is never called.
 */
internal fun measureViewMaxHeight(viewList: List<View>, function: (Int) -> Unit) {
    var maxHeight = 0
    var measuredIndex = 0
    viewList.forEach { view ->
        view.post {
            maxHeight = maxHeight.coerceAtLeast(view.measuredHeight)
            measuredIndex++
            // Report once every view has been measured
            if (measuredIndex == viewList.size) {
                function(maxHeight)
            }
        }
    }
}
