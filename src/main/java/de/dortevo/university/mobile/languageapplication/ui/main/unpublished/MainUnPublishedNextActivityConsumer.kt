/*
 * Routes each next-activity class emission to MainUnPublishedNextActivityRunnable on the UI
 * thread, provided the weak reference still yields the activity.
 */
package de.dortevo.university.mobile.languageapplication.ui.main.unpublished

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

/**
 * Next activity handler
 */
class MainUnPublishedNextActivityConsumer<T> constructor(
        private val weakActivity: WeakReference<*>,
        private val activity: MainUnPublishedActivity
  ) : Consumer<Any> {

    override fun accept(it: Any) {
        // A collected activity means the class is never stored.
        val uiActivity = weakActivity.get() as Activity?
        uiActivity?.runOnUiThread(MainUnPublishedNextActivityRunnable(it, activity))
    }
}
