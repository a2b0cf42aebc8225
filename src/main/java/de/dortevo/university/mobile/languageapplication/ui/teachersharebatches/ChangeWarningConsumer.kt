/*
 * Posts each value to the UI thread as a ChangeWarningUpdate. If the weak reference has already
 * been cleared, nothing is posted.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersharebatches

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

internal class ChangeWarningConsumer(
    private val weakActivity: WeakReference<*>,
    private val activity: TeacherShareBatchesActivity
) : Consumer<Any> {
    override fun accept(it: Any) {
        weakActivity.get()?.let { activity ->
            activity as Activity
            // A referent that is not an Activity makes the cast above throw.
            activity.runOnUiThread(ChangeWarningUpdate(it, this.activity))
        }
    }
}
