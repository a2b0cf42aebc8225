/*
 * Hides the loading indicator on the UI thread and leaves the toolbar's more-options state as it
 * is, unlike LoadingStopRunnable.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import android.view.View

internal class LoadingHideRunnable(
    private val studentGroupActivity: StudentGroupActivity
) : Runnable {
    override fun run() {
        studentGroupActivity.ui.loading.visibility = View.GONE
    }
}
