/*
 * Delivers each next content unit id emission to MainUnPublishedNextContentUnitIdRunnable on the
 * UI thread, but only while the weakly held activity exists.
 */
package de.dortevo.university.mobile.languageapplication.ui.main.unpublished

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

/**
 * Next content unit id handler
 */
class MainUnPublishedNextContentUnitIdConsumer<T> constructor(
        private val weakActivity: WeakReference<*>,
        private val activity: MainUnPublishedActivity
  ) : Consumer<Any> {

    override fun accept(it: Any) {
        // A cleared reference loses the id without error.
        val uiActivity = weakActivity.get() as Activity?
        uiActivity?.runOnUiThread(MainUnPublishedNextContentUnitIdRunnable(it, activity))
    }
}
