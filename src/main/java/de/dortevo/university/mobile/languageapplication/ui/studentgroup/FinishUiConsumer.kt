/*
 * Sends each value from an RxJava stream to the UI thread, where FinishUiRunnable closes the
 * student group screen.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import android.app.Activity

import io.reactivex.rxjava3.functions.Consumer

import java.lang.ref.WeakReference

internal class FinishUiConsumer<T : Any>(
    private val weakActivity: WeakReference<Activity>,
    private val studentGroupActivity: StudentGroupActivity
) : Consumer<T> {
    override fun accept(it: T) {
        // The value is dropped if the weakly held activity has already been collected.
        weakActivity.get()?.runOnUiThread(FinishUiRunnable(it, studentGroupActivity))
    }
}
