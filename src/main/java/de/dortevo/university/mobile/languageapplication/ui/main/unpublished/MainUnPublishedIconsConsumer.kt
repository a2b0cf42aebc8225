/*
 * Passes the icon map emission to MainUnPublishedIconsRunnable on the UI thread, as long as the
 * activity behind the weak reference has not been collected.
 */
package de.dortevo.university.mobile.languageapplication.ui.main.unpublished

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

/**
 * Icons data handler of buttons and elements
 */
class MainUnPublishedIconsConsumer<T> constructor(
        private val weakActivity: WeakReference<*>,
        private val activity: MainUnPublishedActivity
) : Consumer<Any> {
    override fun accept(it: Any) {
        // A null referent drops the map, and a referent that is not an Activity fails the cast.
        val uiActivity = weakActivity.get() as Activity?
        uiActivity?.runOnUiThread(MainUnPublishedIconsRunnable(it, activity))
    }
}
