/*
 * Calls showLocationRequired only when the value is false; true leaves the screen unchanged, and a
 * non-Boolean value throws.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

class UserProfileLocationRunnable(private val value: Any,
                                  private val profileActivity: UserProfileActivity) : Runnable {
    override fun run() {
        if (!(value as Boolean)) {
            profileActivity.showLocationRequired()
        }
    }
}
