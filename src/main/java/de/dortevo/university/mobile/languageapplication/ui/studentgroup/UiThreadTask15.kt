package de.dortevo.university.mobile.languageapplication.ui.studentgroup

class UiThreadTask15(
    private val item: Any,
    private val studentGroupActivity: StudentGroupActivity
) : Runnable {

    override fun run() {
        // This flag suppresses the avatar failure alert in UiThreadTask14.
        studentGroupActivity.failedPopupAlreadyShown = item as Boolean
    }
}
