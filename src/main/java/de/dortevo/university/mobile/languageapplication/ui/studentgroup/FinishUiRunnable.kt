/*
 * Closes the student group screen on the UI thread once FinishUiConsumer posts a value.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

internal class FinishUiRunnable(
    private val item: Any,
    private val studentGroupActivity: StudentGroupActivity
) : Runnable {
    override fun run() {
        // The cast's result is unused, and any non-Boolean item throws before finish runs.
        item as Boolean
        studentGroupActivity.finish()
    }
}
