/*
 * Posts each emission to the weakly held activity's UI thread as a TriggerInteractionRunnable,
 * passing along the shared window layout params that the runnable edits and reapplies.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import android.app.Activity
import android.view.WindowManager

import io.reactivex.rxjava3.functions.Consumer

import java.lang.ref.WeakReference

class TriggerInteractionConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val teacherActivity: TeacherSpotHttpServerActivity,
    private val layoutParams: WindowManager.LayoutParams
) : Consumer<Any> {

    override fun accept(it: Any) {
        // No runnable is posted once the activity has been collected.
        weakActivity.get()?.runOnUiThread(
            TriggerInteractionRunnable(
                it,
                teacherActivity,
                layoutParams
            )
        )
    }
}
