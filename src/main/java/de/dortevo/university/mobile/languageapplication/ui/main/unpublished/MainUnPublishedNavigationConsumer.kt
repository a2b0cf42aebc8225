/*
 * Dispatches navigation command emissions to MainUnPublishedNavigationRunnable on the UI thread
 * when the weakly referenced activity still exists.
 */
package de.dortevo.university.mobile.languageapplication.ui.main.unpublished

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

/**
 * Navigation handler
 */
class MainUnPublishedNavigationConsumer<T> constructor(
        private val weakActivity: WeakReference<*>,
        private val activity: MainUnPublishedActivity)
    : Consumer<Any> {

    override fun accept(it: Any) {
        // Once the reference is cleared, the command is lost.
        val uiActivity = weakActivity.get() as Activity?
        uiActivity?.runOnUiThread(MainUnPublishedNavigationRunnable(it, activity))
    }
}
