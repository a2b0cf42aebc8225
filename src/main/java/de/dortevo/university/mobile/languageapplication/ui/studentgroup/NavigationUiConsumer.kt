/*
 * Sends each navigation command from an RxJava stream to NavigationUiRunnable, which runs on the
 * weakly held activity's UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class NavigationUiConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val studentGroupActivity: StudentGroupActivity
) : Consumer<Any> {

    override fun accept(it: Any) {
        val activity = weakActivity.get()
        // A cleared activity reference drops the command.
        activity?.runOnUiThread(NavigationUiRunnable(it, studentGroupActivity))
    }
}
