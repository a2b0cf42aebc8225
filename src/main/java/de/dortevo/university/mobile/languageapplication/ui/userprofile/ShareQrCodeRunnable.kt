/*
 * Opens a share chooser for a QR code JPEG, which the item identifies as a path relative to the
 * app's files content URI.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

import android.content.Intent
import android.net.Uri
import de.dortevo.university.mobile.languageapplication.R

class ShareQrCodeRunnable(
    private val item: Any,
    private val profileActivity: UserProfileActivity
) : Runnable {
    override fun run() {
        val jpgUri = item as String
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            // The item is appended to the fixed URI prefix without encoding, so it must already be
            // a valid path segment.
            putExtra(
                Intent.EXTRA_STREAM,
                Uri.parse("content://de.dortevo.university.mobile.languageapplication/files/" + jpgUri)
            )
        }
        profileActivity.startActivity(
            Intent.createChooser(
                shareIntent, profileActivity.getString(
                    R.string.user_profile_share_qr_code
                )
            )
        )
    }
}
