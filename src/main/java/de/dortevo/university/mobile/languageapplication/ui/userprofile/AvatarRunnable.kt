/*
 * Sets the profile screen's avatar from an item that must be a Bitmap, or the cast throws.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

import android.graphics.Bitmap

class AvatarRunnable(
    private val item: Any,
    private val profileActivity: UserProfileActivity
) : Runnable {
    override fun run() {
        profileActivity.setProfilePictureAvatar(item as Bitmap)
    }
}
