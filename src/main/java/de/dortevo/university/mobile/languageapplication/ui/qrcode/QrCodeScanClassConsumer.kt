/*
 * Posts each emitted item to the UI thread, where a runnable records it as the activity class to
 * open next.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

internal class QrCodeScanClassConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val scanActivity: QrCodeScanActivity
) : Consumer<Any> {
    override fun accept(item: Any) {
        // If the weak reference is cleared, the target class is never recorded.
        weakActivity.get()?.runOnUiThread(QrCodeScanClassRunnable(item, scanActivity))
    }
}
