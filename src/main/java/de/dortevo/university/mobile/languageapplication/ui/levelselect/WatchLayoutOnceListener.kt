/*
 * On layout passes, derives the zoom range that fits the mountain image into the zoom layout,
 * stores it on the screen and applies it.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect

import android.view.View
import android.view.ViewTreeObserver
import com.otaliastudios.zoom.ZoomLayout

class WatchLayoutOnceListener(
    private val view: View,
    private val zoomLayout: ZoomLayout,
    private val levelSelectActivity: LevelSelectActivity
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Unregisters only once the view has a nonzero size, so earlier passes keep firing.
        if (view.measuredHeight > 0 || view.measuredWidth > 0) {
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }

        val layoutWidth: Int = zoomLayout.width
        val layoutHeight: Int = zoomLayout.height

        val imageWidth: Int = levelSelectActivity.ui.mountain.width
        val imageHeight: Int = levelSelectActivity.ui.mountain.height

        // zoomX times zoomY is 1, so zoomMin is at least 1. For example, a 1000x2000 layout and a
        // 500x4000 image give zoomX 4 and zoomY 0.25, so zoomMin is 4.
        val zoomX: Float = imageHeight / layoutHeight.toFloat() * layoutWidth / imageWidth.toFloat()
        val zoomY: Float = imageWidth / layoutWidth.toFloat() * layoutHeight / imageHeight.toFloat()
        val zoomMin = zoomX.coerceAtLeast(zoomY)

        levelSelectActivity.zoomMinMax = Pair(zoomMin, zoomMin * levelSelectActivity.zoomMultiplier)
        zoomLayout.setMaxZoom(levelSelectActivity.zoomMinMax.second, 0)
        zoomLayout.setMinZoom(levelSelectActivity.zoomMinMax.first, 0)
    }
}
