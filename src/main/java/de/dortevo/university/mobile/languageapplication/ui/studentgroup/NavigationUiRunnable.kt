package de.dortevo.university.mobile.languageapplication.ui.studentgroup

/**
 * Turns a navigation command string into one of three activity navigation calls on the UI thread.
 */
class NavigationUiRunnable(private val item: Any, private val studentGroupActivity: StudentGroupActivity) :
    Runnable {

    override fun run() {

        // Any string other than the three listed is ignored, and a non-String item makes the cast
        // throw.
        when (item as String) {
            "redirect" -> studentGroupActivity.redirect()
            "navigateWithResult" -> studentGroupActivity.activityForResult()
            "navigate" -> studentGroupActivity.navigate()
        }

    }
}
