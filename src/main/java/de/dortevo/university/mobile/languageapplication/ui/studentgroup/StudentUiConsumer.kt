/*
 * Sends each student update to the UI thread, where StudentUiRunnable applies it to the list
 * fragment.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import android.app.Activity

import io.reactivex.rxjava3.functions.Consumer

import java.lang.ref.WeakReference

internal class StudentUiConsumer<T : Any>(
    private val weakActivity: WeakReference<Activity>,
    studentGroupActivity: StudentGroupActivity
) : Consumer<T> {
    /**
     * Because the screen is also held weakly, a value is dropped once either reference has been
     * collected.
     */
    private val weakStudentGroupActivity = WeakReference(studentGroupActivity)

    override fun accept(it: T) {
        // This returns before posting anything, so no runnable is created for a screen that is
        // already gone.
        val studentGroupActivity = weakStudentGroupActivity.get() ?: return
        weakActivity.get()?.runOnUiThread(StudentUiRunnable(it, studentGroupActivity))
    }
}
