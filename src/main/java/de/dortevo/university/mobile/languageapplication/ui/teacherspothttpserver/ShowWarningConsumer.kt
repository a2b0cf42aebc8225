/*
 * Posts each emission to the weakly held activity's UI thread as a ShowWarningRunnable, so the
 * warning view is only touched on the main thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import android.app.Activity

import io.reactivex.rxjava3.functions.Consumer

import java.lang.ref.WeakReference

class ShowWarningConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val teacherActivity: TeacherSpotHttpServerActivity
) : Consumer<Any> {

    override fun accept(it: Any) {
        weakActivity.get()?.runOnUiThread(
            ShowWarningRunnable(
                it,
                teacherActivity
            )
        )
    }
}
