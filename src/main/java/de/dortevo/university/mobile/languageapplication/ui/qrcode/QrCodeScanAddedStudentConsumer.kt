/*
 * Hands each item emitted to it over to the UI thread as a runnable that adds a student to the
 * scan screen.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

internal class QrCodeScanAddedStudentConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val scanActivity: QrCodeScanActivity
) : Consumer<Any> {
    override fun accept(item: Any) {
        // If the activity has already been collected, get() returns null and the item is silently
        // dropped.
        weakActivity.get()?.runOnUiThread(QrCodeScanAddedStudentRunnable(item, scanActivity))
    }
}
