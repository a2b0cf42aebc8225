/*
 * Posts each emitted item to the UI thread, where a runnable stores it as the scan activity's
 * redirect parameters.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

internal class QrCodeScanRedirectParametersConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val scanActivity: QrCodeScanActivity
) : Consumer<Any> {
    override fun accept(item: Any) {
        // If the activity has been collected, the parameters are dropped and never stored.
        weakActivity.get()?.runOnUiThread(QrCodeScanRedirectParametersRunnable(item, scanActivity))
    }
}
