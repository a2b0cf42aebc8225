/*
 * Stores a nickname on the profile activity and rewrites the welcome text with it.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

import de.dortevo.university.mobile.languageapplication.R

class UserProfileNicknameRunnable(private val value: Any,
                                  private val profileActivity: UserProfileActivity) : Runnable {
    override fun run() {
        (value as String).let {
            // The nickname is stored even when empty, before the displayed text is chosen.
            profileActivity.nickname = it
            // An empty nickname falls back to the current user's username, so "" shows the
            // username while "fox" shows fox.
            if (it.isEmpty()) {
                profileActivity.ui.username.text =
                    String.format(profileActivity.getString(R.string.user_profile_welcome_text),
                                  profileActivity.user?.username)
            } else {
                profileActivity.ui.username.text =
                    String.format(profileActivity.getString(R.string.user_profile_welcome_text), it)
            }
        }
    }
}
