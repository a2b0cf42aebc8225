/*
 * Posts each emitted item to the UI thread, where a runnable stores it as the scan activity's
 * additional parameters.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

internal class QrCodeScanAdditionalParametersConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val scanActivity: QrCodeScanActivity
) : Consumer<Any> {
    override fun accept(item: Any) {
        // When the weak reference has been cleared, nothing runs and the item is lost.
        weakActivity.get()?.runOnUiThread(QrCodeScanAdditionalParametersRunnable(item, scanActivity))
    }
}
