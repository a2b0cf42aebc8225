/*
 * Passes each emitted class to the UI thread as a NextActivityUpdate while the weak reference
 * still holds the activity.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersharebatches

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

internal class NextActivityConsumer(
    private val weakActivity: WeakReference<*>,
    private val activity: TeacherShareBatchesActivity
) : Consumer<Any> {
    override fun accept(it: Any) {
        weakActivity.get()?.let { activity ->
            activity as Activity
            activity.runOnUiThread(NextActivityUpdate(it, this.activity))
        }
    }
}
