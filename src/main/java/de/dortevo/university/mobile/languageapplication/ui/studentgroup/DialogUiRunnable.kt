/*
 * Shows a dialog for a parameterized message on the UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage

class DialogUiRunnable(private val item: Any, private val studentGroupActivity: StudentGroupActivity) :
    Runnable {

    override fun run() {
        // The item must be a ParameterizedMessage, or the cast throws.
        studentGroupActivity.showDialogWithMessage(item as ParameterizedMessage)
    }
}
