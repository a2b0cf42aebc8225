/*
 * Posts each emitted item to the UI thread, where a runnable opens the add-teacher-permission
 * dialog for it.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

internal class QrCodeScanTeacherPermissionConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val scanActivity: QrCodeScanActivity
) : Consumer<Any> {
    override fun accept(item: Any) {
        // No dialog is shown if the weakly held activity has already been collected.
        weakActivity.get()?.runOnUiThread(QrCodeScanTeacherPermissionRunnable(item, scanActivity))
    }
}
