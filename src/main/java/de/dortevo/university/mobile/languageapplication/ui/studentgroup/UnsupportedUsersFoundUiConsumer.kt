/*
 * Forwards each boolean result from an RxJava stream to UnsupportedUsersFoundUiRunnable, which
 * runs on the weakly held activity's UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class UnsupportedUsersFoundUiConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val studentGroupActivity: StudentGroupActivity
) : Consumer<Any> {

    override fun accept(it: Any) {
        val activity = weakActivity.get()
        // If the activity has been collected, the result is dropped and the warning is never
        // shown.
        activity?.runOnUiThread(UnsupportedUsersFoundUiRunnable(it, studentGroupActivity))
    }
}
