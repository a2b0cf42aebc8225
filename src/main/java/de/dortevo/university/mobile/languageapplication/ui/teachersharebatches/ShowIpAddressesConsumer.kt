/*
 * Shows the device's local IP addresses on the UI thread when an RxJava stream emits them,
 * switching between the QR code and a warning. A non-empty list is joined into the activity's
 * localIpAddresses, refreshed in the IP list and used to regenerate the QR code. An empty list
 * hides the QR code, shows the warning and clears the shown IPs.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersharebatches

import android.app.Activity
import android.view.View
import de.dortevo.university.mobile.languageapplication.data.entity.LocalIpAddress
import de.dortevo.university.mobile.languageapplication.ui.util.getChromeOsIpAddress
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class ShowIpAddressesConsumer<T : Any>(
    private val weakActivity: WeakReference<Activity?>,
    private val teacherActivity: TeacherShareBatchesActivity
) : Consumer<T> {
    override fun accept(it: T) {
        weakActivity.get()?.runOnUiThread {
            val ipAddresses = it as List<LocalIpAddress>

            teacherActivity.ui.qrCodeView.visibility = if (ipAddresses.isNotEmpty()) View.VISIBLE else View.GONE
            teacherActivity.ui.warning.visibility = if (ipAddresses.isEmpty()) View.VISIBLE else View.GONE

            if (ipAddresses.isNotEmpty()) {
                teacherActivity.localIpAddresses = ipAddresses.joinToString(separator = ",") { it.ipAddress }
                getChromeOsIpAddress().takeIf { it.isNotEmpty() }?.let {
                    teacherActivity.localIpAddresses = "$it,${teacherActivity.localIpAddresses}"
                }
                teacherActivity.updateIpList()
                teacherActivity.generateQrCodeForClient()
            } else {
                teacherActivity.ui.ips.text = ""
            }
        }
    }
}
