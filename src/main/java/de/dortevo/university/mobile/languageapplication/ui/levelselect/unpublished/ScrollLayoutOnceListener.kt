/*
 * Scrolls the activity's scroll view to button2 on each global layout pass, and unregisters itself
 * once the observed view has a nonzero measured size.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect.unpublished

import android.view.View
import android.view.ViewTreeObserver

class ScrollLayoutOnceListener(
    private val view: View,
    private val levelSelectActivity: LevelSelectUnPublishedActivity
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Either dimension above zero is enough; until then the listener stays registered, so
        // earlier passes also scroll.
        if (view.measuredHeight > 0 || view.measuredWidth > 0) {
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
        levelSelectActivity.scrollToView(
            levelSelectActivity.ui.scrollView!!,
            levelSelectActivity.ui.button2
        )
    }
}
