package de.dortevo.university.mobile.languageapplication.ui.studentgroup

class FailedPopupAlreadyShownUiRunnable(
    private val item: Any,
    private val studentGroupActivity: StudentGroupActivity
) : Runnable {

    override fun run() {
        // This flag suppresses the avatar failure alert in AvatarGenerationStatusUiRunnable.
        studentGroupActivity.failedPopupAlreadyShown = item as Boolean
    }
}
