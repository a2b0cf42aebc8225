/*
 * Forwards each loading state string from an RxJava stream to StateUiRunnable, which runs on the
 * weakly held activity's UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class StateUiConsumer(private val weakActivity:WeakReference<Activity>, private val studentGroupActivity: StudentGroupActivity) : Consumer<Any> {

    override fun accept(it: Any)
    {
        val activity = weakActivity.get()
        // A cleared activity reference means the state change is not shown.
        activity?.runOnUiThread(StateUiRunnable(it, studentGroupActivity))
    }
}
