/*
 * Puts an emitted Bitmap into the Wi-Fi hotspot QR image view. Any other value type fails the cast
 * on the UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import android.graphics.Bitmap

class HotspotQrCodeUiRunnable (
    private val value: Any,
    private val teacherActivity: TeacherSpotHttpServerActivity
) : Runnable {

    override fun run() {
        teacherActivity.ui.wifiHotspotQrCode.setImageBitmap(value as Bitmap)
    }

}
