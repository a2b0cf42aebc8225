/*
 * Moves each navigation value onto the UI thread as a NavigateUpdate, as long as the weakly
 * referenced activity is still alive.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersharebatches

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

internal class NavigateConsumer(
    private val weakActivity: WeakReference<*>,
    private val activity: TeacherShareBatchesActivity
) : Consumer<Any> {
    override fun accept(it: Any) {
        weakActivity.get()?.let { activity ->
            activity as Activity
            activity.runOnUiThread(NavigateUpdate(it, this.activity))
        }
    }
}
