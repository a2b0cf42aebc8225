/*
 * Maps an event string to a navigation call on the profile activity.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect

class UserProfileEventRunnable(private val value: Any,
                               private val profileActivity: UserProfileActivity) : Runnable {
    override fun run() {
        // "cleanRedirect" and "complete" both start a clean redirect to nextActivity; unknown
        // strings do nothing, and a non-String value throws ClassCastException.
        when (value as String) {
            "redirect" -> profileActivity.redirect()
            "cleanRedirect",
            "complete",
            -> profileActivity.startCleanRedirect(profileActivity.nextActivity)
            "navigate" -> profileActivity.navigate()
        }
    }
}
