/*
 * Hides the loading indicator and re-enables the toolbar's more options, undoing
 * LoadingStartRunnable on the UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import android.view.View

internal class LoadingStopRunnable(
    private val studentGroupActivity: StudentGroupActivity
) : Runnable {
    override fun run() {
        studentGroupActivity.toolbarController.moreOptionsEnabled = true
        studentGroupActivity.ui.loading.visibility = View.GONE
    }
}
