/*
 * Forwards each QR bitmap to the UI thread as a QrCodeBitmapUpdate, provided the weakly referenced
 * activity has not been cleared.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersharebatches

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

internal class QrCodeBitmapConsumer(
    private val weakActivity: WeakReference<*>,
    private val activity: TeacherShareBatchesActivity
) : Consumer<Any> {
    override fun accept(it: Any) {
        weakActivity.get()?.let { activity ->
            activity as Activity
            activity.runOnUiThread(QrCodeBitmapUpdate(it, this.activity))
        }
    }
}
