/*
 * Relays each emitted value to the UI thread as a BatteryWarningUpdate, provided the weakly
 * referenced activity has not been collected.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersharebatches

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

internal class BatteryWarningConsumer(
    private val weakActivity: WeakReference<*>,
    private val activity: TeacherShareBatchesActivity
) : Consumer<Any> {
    override fun accept(it: Any) {
        weakActivity.get()?.let { activity ->
            activity as Activity
            // The referent is cast to Activity only to reach runOnUiThread.
            activity.runOnUiThread(BatteryWarningUpdate(it, this.activity))
        }
    }
}
