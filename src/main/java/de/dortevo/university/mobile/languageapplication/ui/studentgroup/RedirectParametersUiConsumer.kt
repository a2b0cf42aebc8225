/*
 * Passes each redirect parameter map from an RxJava stream to RedirectParametersUiRunnable, which
 * runs on the weakly held activity's UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class RedirectParametersUiConsumer(private val weakActivity:WeakReference<Activity>, private val studentGroupActivity: StudentGroupActivity) : Consumer<Any> {

    override fun accept(it: Any)
    {
        val activity = weakActivity.get()
        // If get() returns null, the map is discarded and the previous parameters stay unchanged.
        activity?.runOnUiThread(RedirectParametersUiRunnable(it, studentGroupActivity))
    }
}
