/*
 * Passes each flag value from an RxJava stream to FailedPopupAlreadyShownUiRunnable on the UI
 * thread of the weakly held activity.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class FailedPopupAlreadyShownUiConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val studentGroupActivity: StudentGroupActivity
) : Consumer<Any> {

    override fun accept(it: Any) {
        val activity = weakActivity.get()
        // Running on the UI thread keeps the write in order with AvatarGenerationStatusUiRunnable,
        // which reads the same flag.
        activity?.runOnUiThread(FailedPopupAlreadyShownUiRunnable(it, studentGroupActivity))
    }
}
