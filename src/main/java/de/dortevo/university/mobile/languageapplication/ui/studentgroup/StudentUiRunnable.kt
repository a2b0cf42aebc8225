/*
 * Updates a single student entry in the students list fragment on the UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

internal class StudentUiRunnable(
    private val item: Any,
    private val studentGroupActivity: StudentGroupActivity
) : Runnable {
    override fun run() {
        val student = item as Student
        studentGroupActivity.studentsListFragment.updateItem(student)
    }
}
