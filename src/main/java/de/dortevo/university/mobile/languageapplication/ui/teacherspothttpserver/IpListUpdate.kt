/*
 * Rebuilds the server screen from the current list of local IP addresses. A non-empty list enables
 * starting the server and fills localIpAddresses. An empty list hides the QR code and server
 * controls, clears the addresses and shows the warning.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import android.view.View
import androidx.core.content.ContextCompat
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.util.getChromeOsIpAddress
import de.dortevo.university.mobile.languageapplication.data.entity.LocalIpAddress

class IpListUpdate(private val value: Any, private val teacherSpotActivity: TeacherSpotHttpServerActivity) : Runnable {
    override fun run() {
        val value = value as List<LocalIpAddress>
        // This one flag drives the visibility toggles below, so the warning and the QR code are
        // never visible at the same time.
        val empty = value.isEmpty()
        teacherSpotActivity.ui.qrCodeView.visibility = if (!empty) View.VISIBLE else View.GONE
        teacherSpotActivity.ui.classroomNameTextView.visibility = if (!empty) View.VISIBLE else View.GONE
        teacherSpotActivity.ui.startServer.isEnabled = !empty
        teacherSpotActivity.ui.warning.visibility = if (empty) View.VISIBLE else View.GONE
        if (!empty) {
            // Addresses are joined with commas through IpAddressText, and a non-empty ChromeOS
            // address goes first. With list a, b and ChromeOS address c, the result is c,a,b.
            teacherSpotActivity.localIpAddresses = value.joinToString(",", transform = IpAddressText)
            val chromeOsIpAddress = getChromeOsIpAddress()
            if (chromeOsIpAddress.isNotEmpty()) {
                teacherSpotActivity.localIpAddresses = "$chromeOsIpAddress,${teacherSpotActivity.localIpAddresses}"
            }
            teacherSpotActivity.updateIpList()
            teacherSpotActivity.ui.startServer.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(teacherSpotActivity, R.drawable.ic_play_white), null, null, null)
        } else {
            teacherSpotActivity.localIpAddresses = ""
            teacherSpotActivity.ui.startServer.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            teacherSpotActivity.ui.stopServer.visibility = View.GONE
            teacherSpotActivity.ui.viewAsStudent.visibility = View.GONE
            teacherSpotActivity.ui.startServer.visibility = View.VISIBLE
            teacherSpotActivity.ui.ips.text = ""
        }
        // Runs in both branches, after localIpAddresses has been filled or cleared.
        teacherSpotActivity.generateQrCodeForClient()
    }
}
