/*
 * Records each Wi-Fi SSID from an RxJava stream on the activity, regenerates the client QR code
 * and updates the Wi-Fi label on the UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersharebatches

import android.app.Activity
import android.view.View
import de.dortevo.university.mobile.languageapplication.R
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class WifiSsidConsumer<T : Any>(
    private val weakActivity: WeakReference<Activity?>,
    private val teacherActivity: TeacherShareBatchesActivity
) : Consumer<T> {
    override fun accept(it: T) {
        weakActivity.get()?.runOnUiThread {
            val ssid = it as String
            teacherActivity.lastSSID = ssid

            teacherActivity.generateQrCodeForClient()

            // An empty SSID hides the label, but the label's text is still set using the empty
            // value.
            teacherActivity.ui.wifiTextView.visibility = if (ssid.isNotEmpty()) View.VISIBLE else View.GONE
            teacherActivity.ui.wifiTextView.text = teacherActivity.getString(
                R.string.teacher_spot_http_server_wifi_ssid,
                ssid
            )
        }
    }
}
