/*
 * Shows a QR-change warning on the UI thread whenever an RxJava stream emits a new network SSID,
 * as long as the activity is still reachable.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersharebatches

import android.app.Activity
import de.dortevo.university.mobile.languageapplication.R
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class WifiChangeWarningConsumer<T : Any>(
    private val weakActivity: WeakReference<Activity?>,
    private val teacherActivity: TeacherShareBatchesActivity
) : Consumer<T> {
    override fun accept(it: T) {
        weakActivity.get()?.runOnUiThread {
            val newSsid = it as String
            // The SSID is formatted into the description string, while the title string takes no
            // arguments.
            teacherActivity.showQRChangeWarning(
                teacherActivity.getString(R.string.teacher_spot_http_server_wifi_change),
                teacherActivity.getString(R.string.teacher_spot_http_server_wifi_change_description, newSsid)
            )
        }
    }
}
