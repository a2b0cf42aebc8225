/*
 * Sets the toolbar's language visibility from a Boolean value; any non-Boolean value throws
 * ClassCastException at the cast.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

class UserProfileLanguageRunnable(private val value: Any,
                                  private val profileActivity: UserProfileActivity) : Runnable {
    override fun run() {
        profileActivity.toolbarController.languageVisible = value as Boolean
    }
}
