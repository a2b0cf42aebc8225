/*
 * Dispatches a state string to the matching activity method: loading, ready, blocked, error or
 * unblocked.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

class UserProfileStateRunnable(private val value: Any,
                               private val profileActivity: UserProfileActivity) : Runnable {
    override fun run() {
        // Unknown strings are ignored; a non-String value throws ClassCastException.
        when (value as String) {
            "loading" -> profileActivity.loading()
            "ready" -> profileActivity.ready()
            "blocked" -> profileActivity.blocked()
            "error" -> profileActivity.error()
            "unblocked" -> profileActivity.unblocked()
        }
    }
}
