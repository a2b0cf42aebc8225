/*
 * Hands each emitted item to DisconnectSpotServerRunnable on the UI thread of the weakly held
 * activity, so the restart runs on the main thread.
 */
package de.dortevo.university.mobile.languageapplication.ui

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class DisconnectSpotServerConsumer<T:Any>(
    private val weakActivity: WeakReference<*>,
    private val baseActivity: BaseActivity
): Consumer<T> {
    override fun accept(t: T) {
        // Nothing happens once the activity has been collected and get() returns null.
        weakActivity.get()?.also { referent ->
            val activity = referent as Activity
            activity.runOnUiThread(DisconnectSpotServerRunnable(t, baseActivity))
        }
    }
}
