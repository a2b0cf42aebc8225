/*
 * Posts each emitted bitmap to the UI thread so that a runnable can show it in the scan screen's
 * status area.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

internal class QrCodeScanBitmapConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val scanActivity: QrCodeScanActivity
) : Consumer<Any> {
    override fun accept(item: Any) {
        // Nothing is shown if the weakly held activity has already been collected.
        weakActivity.get()?.runOnUiThread(QrCodeScanBitmapRunnable(item, scanActivity))
    }
}
