/*
 * Warns through showQRChangeWarning that the Wi-Fi network has changed, naming the new SSID in the
 * description.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import de.dortevo.university.mobile.languageapplication.R

class WifiChangeUpdate(private val value: Any, private val teacherSpotActivity: TeacherSpotHttpServerActivity) : Runnable {
    override fun run() {
        val ssid = value as String
        // The warning is skipped while isInPipMode returns true, and this class then shows the new
        // SSID nowhere.
        if (!teacherSpotActivity.isInPipMode()) {
            teacherSpotActivity.showQRChangeWarning(
                    teacherSpotActivity.getString(R.string.teacher_spot_http_server_wifi_change),
                    teacherSpotActivity.getString(R.string.teacher_spot_http_server_wifi_change_description, ssid)
            )
        }
    }
}
