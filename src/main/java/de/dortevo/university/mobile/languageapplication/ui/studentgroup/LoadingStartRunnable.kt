/*
 * Shows the loading indicator and disables the toolbar's more options; it must run on the UI
 * thread, and LoadingStopRunnable reverses both.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import android.view.View

internal class LoadingStartRunnable(
    private val studentGroupActivity: StudentGroupActivity
) : Runnable {
    override fun run() {
        studentGroupActivity.toolbarController.moreOptionsEnabled = false
        studentGroupActivity.ui.loading.visibility = View.VISIBLE
    }
}
