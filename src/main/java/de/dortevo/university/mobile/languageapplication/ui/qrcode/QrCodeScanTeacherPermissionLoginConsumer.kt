/*
 * Posts each emitted item to the UI thread, where a runnable opens the login variant of the
 * add-teacher-permission dialog.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

internal class QrCodeScanTeacherPermissionLoginConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val scanActivity: QrCodeScanActivity
) : Consumer<Any> {
    override fun accept(item: Any) {
        // If the weak reference is cleared, the safe call skips the post and no dialog appears.
        weakActivity.get()
            ?.runOnUiThread(
                QrCodeScanTeacherPermissionLoginRunnable(item, scanActivity))
    }
}
