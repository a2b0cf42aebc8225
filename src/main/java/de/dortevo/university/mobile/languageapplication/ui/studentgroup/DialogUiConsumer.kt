/*
 * Forwards each message item from an RxJava stream to DialogUiRunnable, which runs it on the
 * weakly held activity's UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class DialogUiConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val studentGroupActivity: StudentGroupActivity
) : Consumer<Any> {

    override fun accept(it: Any) {
        val activity = weakActivity.get()
        // If the activity is gone, the message is dropped and no dialog appears.
        activity?.runOnUiThread(DialogUiRunnable(it, studentGroupActivity))
    }
}
