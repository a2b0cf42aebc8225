/*
 * Sends each next chapter id emission to MainUnPublishedNextChapterIdRunnable on the UI thread
 * while the activity behind the weak reference is still reachable.
 */
package de.dortevo.university.mobile.languageapplication.ui.main.unpublished

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

/**
 * Next chapter id handler
 */
class MainUnPublishedNextChapterIdConsumer<T> constructor(
        private val weakActivity: WeakReference<*>,
        private val activity: MainUnPublishedActivity
) : Consumer<Any> {
    override fun accept(it: Any) {
        // If the reference is empty, the id is dropped.
        val uiActivity = weakActivity.get() as Activity?
        uiActivity?.runOnUiThread(MainUnPublishedNextChapterIdRunnable(it, activity))
    }

}
