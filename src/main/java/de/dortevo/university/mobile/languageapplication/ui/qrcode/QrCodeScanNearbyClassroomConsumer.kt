/*
 * Posts each emitted item to the UI thread, where a runnable reveals the nearby-classroom
 * indicator.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

internal class QrCodeScanNearbyClassroomConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val scanActivity: QrCodeScanActivity
) : Consumer<Any> {
    override fun accept(item: Any) {
        // A cleared weak reference means the indicator is never shown for this emission.
        weakActivity.get()?.runOnUiThread(QrCodeScanNearbyClassroomRunnable(item, scanActivity))
    }
}
