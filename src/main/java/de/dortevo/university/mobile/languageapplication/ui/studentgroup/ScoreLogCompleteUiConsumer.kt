/*
 * Forwards each score-log completion event from an RxJava stream to ScoreLogCompleteUiRunnable,
 * which runs on the weakly held activity's UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class ScoreLogCompleteUiConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val studentGroupActivity: StudentGroupActivity
) : Consumer<Any> {

    override fun accept(it: Any) {
        val activity = weakActivity.get()
        // Events that arrive after the activity has been collected are dropped.
        activity?.runOnUiThread(ScoreLogCompleteUiRunnable(it, studentGroupActivity))
    }
}
