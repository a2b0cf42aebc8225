/*
 * Stores a newly generated QR bitmap on the profile activity and hides the spinner. It opens the
 * QR dialog only if one was requested, and refreshes any dialog already open.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

import android.graphics.Bitmap
import android.view.View

class QrCodeRunnable(
    private val item: Any,
    private val profileActivity: UserProfileActivity
) : Runnable {
    override fun run() {
        val qrCodeBitmap = item as Bitmap
        profileActivity.qrCodeBitmap = qrCodeBitmap
        profileActivity.ui.loading.visibility = View.GONE
        if (profileActivity.isGenerateQrRequested) {
            profileActivity.showQrCodeDialog(qrCodeBitmap)
            // Clearing the flag means later bitmaps only update a dialog that is already open
            // rather than opening another.
            profileActivity.isGenerateQrRequested = false
        }
        val qrCodeViewDialogFragment =
            profileActivity.supportFragmentManager.findFragmentByTag("QR_code_view_fragment") as? QrCodeViewDialogFragment
        qrCodeViewDialogFragment?.updateBitmap(qrCodeBitmap)
    }

}
