/*
 * Stores a received User on the profile activity, writes the welcome text from its username and
 * shows its email when present.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

import android.view.View
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.User

class UserProfileUserRunnable(private val value: Any,
                              private val profileActivity: UserProfileActivity) : Runnable {
    override fun run() {
        val user = value as User
        profileActivity.user = user
        profileActivity.ui.username.text = String.format(profileActivity.getString(R.string.user_profile_welcome_text),
                user.username)

        // When the email is null or empty, the email view is not touched and keeps its current
        // text and visibility.
        if (!user.email.isNullOrEmpty()) {
            profileActivity.ui.email.text = user.email
            profileActivity.ui.email.visibility = View.VISIBLE
            profileActivity.ui.email.layoutDirection = profileActivity.layoutDirection

            // In right-to-left layouts the email is aligned to the text end; other directions keep
            // the existing alignment.
            if (profileActivity.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                profileActivity.ui.email.textAlignment = View.TEXT_ALIGNMENT_TEXT_END
            }
        }
    }
}
