/*
 * Derives the minimum and maximum zoom of the zoom layout from the layout and mountain sizes on
 * global layout, then stores the pair on the activity and applies it.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect.unpublished

import android.view.View
import android.view.ViewTreeObserver
import kotlin.ranges.coerceAtLeast

class ZoomLayoutOnceListener(
    private val view: View,
    private val levelSelectActivity: LevelSelectUnPublishedActivity
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // The listener stays registered until the view has a nonzero measured size, so earlier
        // passes also recompute and apply the range.
        if (view.measuredHeight > 0 || view.measuredWidth > 0) {
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
        // zoom range derived from the aspect ratios of the zoom layout and the mountain
        val scaledHeight: Int = levelSelectActivity.ui.zoomLayout!!.width
        val scaledWidth: Int = levelSelectActivity.ui.zoomLayout!!.height
        val mountainWidth: Int = levelSelectActivity.ui.mountain.width
        // Takes the larger of two ratios: a layout width of 1000 and height of 2000 with a 500 by
        // 1500 mountain gives max(1.5, 0.67) = 1.5.
        val result = ((levelSelectActivity.ui.mountain.height.toFloat() / scaledWidth.toFloat() * scaledHeight.toFloat()) / mountainWidth.toFloat()).coerceAtLeast(
            (mountainWidth.toFloat() / scaledHeight.toFloat() * scaledWidth.toFloat()) / levelSelectActivity.ui.mountain.height.toFloat()
        )

        // The maximum zoom is the minimum times zoomMultiplier.
        levelSelectActivity.zoomMinMax = Pair(result, (result * levelSelectActivity.zoomMultiplier))

        levelSelectActivity.ui.zoomLayout?.setMaxZoom(levelSelectActivity.zoomMinMax.second, 0)
        levelSelectActivity.ui.zoomLayout?.setMinZoom(levelSelectActivity.zoomMinMax.first, 0)
    }
}
