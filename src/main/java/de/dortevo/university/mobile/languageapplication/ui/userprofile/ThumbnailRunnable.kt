/*
 * Hands a thumbnail item, which must be a Bitmap, to the profile activity's thumbnail handler.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

import android.graphics.Bitmap

class ThumbnailRunnable(
    private val item: Any,
    private val profileActivity: UserProfileActivity
) : Runnable {
    override fun run() {
        profileActivity.handleThumbnailImage(item as Bitmap)
    }
}
