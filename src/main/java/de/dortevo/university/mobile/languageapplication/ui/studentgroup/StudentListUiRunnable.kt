/*
 * Replaces the students fragment's list data with the posted list on the UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

internal class StudentListUiRunnable(
    private val item: Any,
    private val studentGroupActivity: StudentGroupActivity
) : Runnable {
    override fun run() {
        // This is an unchecked cast: only the List type is checked at runtime, not the type of its
        // elements.
        val students = item as List<Student>
        studentGroupActivity.studentsListFragment.setListData(students)
    }
}
