/*
 * Posts each emitted item to the UI thread, where a runnable passes it to the scan activity's
 * advanced-settings handling.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

internal class QrCodeScanAdvancedSettingsConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val scanActivity: QrCodeScanActivity
) : Consumer<Any> {
    override fun accept(item: Any) {
        // If the activity is gone, the safe call skips the post and the settings are not saved.
        weakActivity.get()
            ?.runOnUiThread(QrCodeScanAdvancedSettingsRunnable(item, scanActivity))
    }
}
