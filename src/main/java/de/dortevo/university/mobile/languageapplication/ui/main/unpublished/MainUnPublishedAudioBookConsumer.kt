/*
 * Forwards each audio book emission to MainUnPublishedAudioBookRunnable on the UI thread, but only
 * while the activity held by the weak reference still exists.
 */
package de.dortevo.university.mobile.languageapplication.ui.main.unpublished

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

/**
 * Audio book handler
 */
class MainUnPublishedAudioBookConsumer<T> constructor(
        private val weakActivity: WeakReference<*>,
        private val activity: MainUnPublishedActivity
) : Consumer<Any> {
    override fun accept(it: Any) {
        // A cleared reference drops the emission silently. runOnUiThread runs the runnable at once
        // on the UI thread and queues it from any other thread.
        val uiActivity = weakActivity.get() as Activity?
        uiActivity?.runOnUiThread(MainUnPublishedAudioBookRunnable(it, activity))
    }
}
