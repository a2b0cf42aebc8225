/*
 * Stores the item string as the wrapper's language. It then sets the web view and the window's
 * decor view to right-to-left or left-to-right to match.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer

import android.view.View
import de.dortevo.university.mobile.languageapplication.data.tools.Languages

class WrapperLanguageRunnable(private val item: Any, private val wrapper: ConsumerKitWrapperActivity): Runnable {
    override fun run() {
        wrapper.language = item as String
        // A single value from Languages.isRTLCourseLanguage is applied to both views, so they
        // always share one direction.
        val direction = if(Languages.isRTLCourseLanguage(wrapper.language)) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
        wrapper.ui.web.layoutDirection = direction
        wrapper.window.decorView.layoutDirection = direction
    }
}
