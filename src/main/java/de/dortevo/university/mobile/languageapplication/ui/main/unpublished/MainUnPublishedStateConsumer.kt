/*
 * Passes each loading state string to MainUnPublishedStateRunnable on the UI thread when the
 * activity behind the weak reference has not been collected.
 */
package de.dortevo.university.mobile.languageapplication.ui.main.unpublished

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

/**
 * Loading state handler of elements
 */
class MainUnPublishedStateConsumer<T> constructor(
        private val weakActivity: WeakReference<*>,
        private val activity: MainUnPublishedActivity
) : Consumer<Any> {
    override fun accept(it: Any) {
        // A collected activity drops the state without error.
        val uiActivity = weakActivity.get() as Activity?
        uiActivity?.runOnUiThread(MainUnPublishedStateRunnable(it, activity))
    }
}
