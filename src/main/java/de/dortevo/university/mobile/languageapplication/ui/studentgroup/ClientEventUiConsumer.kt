/*
 * Moves each client event from an RxJava stream onto the UI thread of the weakly held activity,
 * where ClientEventUiRunnable handles it.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class ClientEventUiConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val studentGroupActivity: StudentGroupActivity
) : Consumer<Any> {

    override fun accept(it: Any) {
        val activity = weakActivity.get()
        // Nothing happens if the activity reference has been cleared.
        activity?.runOnUiThread(ClientEventUiRunnable(it, studentGroupActivity))
    }
}
