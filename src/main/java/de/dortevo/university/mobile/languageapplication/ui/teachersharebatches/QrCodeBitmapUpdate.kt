/*
 * Makes the QR code view visible and loads the new bitmap into it on the UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersharebatches

import android.graphics.Bitmap
import android.view.View

internal class QrCodeBitmapUpdate(
    private val value: Any,
    private val activity: TeacherShareBatchesActivity
) : Runnable {
    override fun run() {
        value as Bitmap
        activity.ui.qrCodeView.visibility = View.VISIBLE
        // The spinner reappears only while batch colors are still pending. Once BatchColorsUpdate
        // has set batchesSet, it stays hidden.
        if (!activity.batchesSet)
            activity.ui.qrLoadingProgress.visibility = View.VISIBLE
        activity.ui.qrCodeView.setQrCodeBitmap(value)
    }
}
