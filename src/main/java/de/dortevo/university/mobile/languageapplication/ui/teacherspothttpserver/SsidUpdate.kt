/*
 * Records the current Wi-Fi name, regenerates the client QR code, and shows the name under a
 * formatted label.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import android.view.View
import de.dortevo.university.mobile.languageapplication.R

class SsidUpdate(private val value: Any, private val teacherSpotActivity: TeacherSpotHttpServerActivity) : Runnable {
    override fun run() {
        teacherSpotActivity.lastSSID = value as String
        teacherSpotActivity.generateQrCodeForClient()
        // An empty name hides the label, but its text is still set from the format string.
        teacherSpotActivity.ui.wifiTextView.visibility = if ((value as String).isNotEmpty()) View.VISIBLE else View.GONE
        teacherSpotActivity.ui.wifiTextView.text = teacherSpotActivity.getString(R.string.teacher_spot_http_server_wifi_ssid, value)
    }
}
