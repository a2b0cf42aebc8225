/*
 * Passes each target activity class from an RxJava stream to NextActivityUiRunnable, which runs on
 * the weakly held activity's UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class NextActivityUiConsumer(private val weakActivity:WeakReference<Activity>, private val studentGroupActivity: StudentGroupActivity) : Consumer<Any> {

    override fun accept(it: Any)
    {
        val activity = weakActivity.get()
        // The value is lost if the activity reference has already been cleared.
        activity?.runOnUiThread(NextActivityUiRunnable(it, studentGroupActivity))
    }
}
