/*
 * Calls showLogoutConfirmation only when the Boolean value is true; false does nothing, and a
 * non-Boolean value throws.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

class UserProfileLogoutRunnable(private val value: Any,
                                private val profileActivity: UserProfileActivity) : Runnable {
    override fun run() {
        if ((value as Boolean)) {
            profileActivity.showLogoutConfirmation()
        }
    }
}
