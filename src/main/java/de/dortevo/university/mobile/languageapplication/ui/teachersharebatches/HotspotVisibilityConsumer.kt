/*
 * Schedules a HotspotVisibilityUpdate on the UI thread for each value. This happens only while the
 * weak reference still yields the activity.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersharebatches

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

internal class HotspotVisibilityConsumer(
    private val weakActivity: WeakReference<*>,
    private val activity: TeacherShareBatchesActivity
) : Consumer<Any> {
    override fun accept(it: Any) {
        weakActivity.get()?.let { activity ->
            activity as Activity
            activity.runOnUiThread(HotspotVisibilityUpdate(it, this.activity))
        }
    }
}
