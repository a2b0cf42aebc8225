/*
 * Posts each emitted command string to the UI thread, where a runnable carries it out against the
 * scan activity.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

internal class QrCodeScanCommandConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val scanActivity: QrCodeScanActivity,
) : Consumer<Any> {
    override fun accept(item: Any) {
        // When the activity has been collected, the command is dropped without running.
        weakActivity.get()?.runOnUiThread(QrCodeScanCommandRunnable(item, scanActivity))
    }
}
