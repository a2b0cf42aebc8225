/*
 * Hands each background bitmap emission to MainUnPublishedBitmapRunnable on the UI thread if the
 * weakly referenced activity is still alive.
 */
package de.dortevo.university.mobile.languageapplication.ui.main.unpublished

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

/**
 * Background image handler
 */
class MainUnPublishedBitmapConsumer<T> constructor(
        private val weakActivity: WeakReference<*>,
        private val activity: MainUnPublishedActivity
) : Consumer<Any> {
    override fun accept(it: Any) {
        // When get returns null, the bitmap is discarded without error.
        val uiActivity = weakActivity.get() as Activity?
        uiActivity?.runOnUiThread(MainUnPublishedBitmapRunnable(it, activity))
    }
}
