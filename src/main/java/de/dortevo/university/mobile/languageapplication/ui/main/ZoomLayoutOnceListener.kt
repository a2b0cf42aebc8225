/*
 * Refreshes the zoom layout's min and max on every layout pass, unregistering itself once the
 * watched view has a nonzero measured width or height.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import android.view.View
import android.view.ViewTreeObserver

class ZoomLayoutOnceListener(
    private val view: View,
    private val mainActivity: MainActivity
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        if (view.measuredHeight > 0 || view.measuredWidth > 0)
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        mainActivity.updateZoomLayoutMinMax()
    }
}
