/*
 * Applies an avatar generation status on the UI thread by ending avatar loading in the students
 * list and, on failure, showing a one-time alert.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

class AvatarGenerationStatusUiRunnable(private val item: Any, private val studentGroupActivity: StudentGroupActivity) :
    Runnable {

    override fun run() {
        // The item must be an AvatarGenerationStatus; any other type makes this cast throw.
        when (item as StudentGroupViewModel.AvatarGenerationStatus) {
            StudentGroupViewModel.AvatarGenerationStatus.COMPLETED, StudentGroupViewModel.AvatarGenerationStatus.FAILED -> {
                studentGroupActivity.studentsListFragment.avatarsLoaded()
            }
            else -> {
                /* do nothing */
            }
        }
        // A FAILED status passes through both steps: avatars are marked loaded first, then the
        // alert is shown unless failedPopupAlreadyShown is already true.
        if (item == StudentGroupViewModel.AvatarGenerationStatus.FAILED && !studentGroupActivity.failedPopupAlreadyShown) {
            studentGroupActivity.showAvatarUpdateFailedAlertDialog()
        }
    }
}
