/*
 * Forwards each value from an RxJava stream to the scan activity's UI thread, where
 * UiStateRunnable applies it as a state and message pair.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

/**
 * The consumer to update the UI from a publishable asynchronously
 */
class UiStateConsumer<T : Any>(
    private val weakActivity: WeakReference<Activity>,
    private val scanActivity: QrCodeScanActivity
) : Consumer<T> {
    override fun accept(it: T) {
        weakActivity.get()?.runOnUiThread {
            UiStateRunnable(
                it,
                scanActivity
            ).run()
        }
    }
}
