/*
 * Shows a generated QR bitmap in the activity's QR view, with the server icon and the primary
 * colour, when its request tag still matches the activity's current tag.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import android.graphics.Bitmap
import android.view.View

import androidx.core.content.ContextCompat

import de.dortevo.university.mobile.languageapplication.R

class GenerateQrCodeUiRunnable constructor(
    private val value: Any,
    private val disposableRandom: Double,
    private val teacherActivity: TeacherSpotHttpServerActivity
) : Runnable {

    override fun run() {
        // The cast runs before the tag check, so a non-Bitmap value throws even when the result is
        // stale.
        val bitmap = value as Bitmap
        // Only the result of the latest QR code request is shown
        if (disposableRandom == teacherActivity.qrDisposableRandom) {
            // Example: a request tagged 0.42 finishes after the activity has moved
            // qrDisposableRandom to 0.87. The doubles differ, so the bitmap is ignored.
            teacherActivity.ui.qrCodeView.visibility = View.VISIBLE
            teacherActivity.ui.qrCodeView.setQrCodeBitmap(bitmap)
            teacherActivity.ui.qrCodeView.setQrCodeIcon(R.drawable.ic_qr_server)
            teacherActivity.ui.qrCodeView.setQrCodeMainColor(
                ContextCompat.getColor(
                    teacherActivity,
                    R.color.ak_primary_color
                )
            )
        }
    }

}
