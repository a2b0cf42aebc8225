/*
 * Shows a received classroom name in the activity's classroom name text view. A value that is not
 * a String throws ClassCastException here, on the UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

class ClassroomNameUiRunnable constructor(
    private val value: Any,
    private val teacherActivity: TeacherSpotHttpServerActivity
) : Runnable {

    override fun run() {
        teacherActivity.ui.classroomNameTextView.text = value as String
    }

}
