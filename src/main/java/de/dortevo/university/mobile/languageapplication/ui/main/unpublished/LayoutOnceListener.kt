/*
 * Recomputes the activity's zoom limits on every global layout. It unregisters only once the
 * watched view has a nonzero measured width or height, so earlier layouts keep updating.
 */
package de.dortevo.university.mobile.languageapplication.ui.main.unpublished

import android.view.View
import android.view.ViewTreeObserver

class LayoutOnceListener(
    private val watchedView: View,
    private val mainActivity: MainUnPublishedActivity
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        if (watchedView.measuredHeight > 0 || watchedView.measuredWidth > 0) {
            watchedView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
        mainActivity.updateZoomLayoutMinMax()
    }
}
