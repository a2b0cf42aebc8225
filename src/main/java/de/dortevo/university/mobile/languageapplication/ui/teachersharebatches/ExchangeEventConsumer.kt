/*
 * Sends each exchange event to the UI thread as an ExchangeEventUpdate, skipping it when the
 * weakly referenced activity is gone.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersharebatches

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

internal class ExchangeEventConsumer(
    private val weakActivity: WeakReference<*>,
    private val activity: TeacherShareBatchesActivity
) : Consumer<Any> {
    override fun accept(it: Any) {
        weakActivity.get()?.let { activity ->
            activity as Activity
            activity.runOnUiThread(ExchangeEventUpdate(it, this.activity))
        }
    }
}
