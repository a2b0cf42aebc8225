/*
 * Records whether unsupported users were found, enables the toolbar's more-options menu and shows
 * the warning.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

class UnsupportedUsersFoundUiRunnable(private val item: Any, private val studentGroupActivity: StudentGroupActivity) :
    Runnable {

    override fun run() {
        studentGroupActivity.unsupportedUsersFound = item as Boolean
        studentGroupActivity.toolbarController.moreOptionsEnabled = true
        // The warning is shown even when the item is false, and only after the flag is stored.
        studentGroupActivity.showUnsupportedUsersFoundWarning()
    }
}
