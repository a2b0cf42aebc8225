/*
 * Routes each emitted item to ErrorMessageRunnable on the UI thread of the weakly held activity,
 * passing along the OnScreenInformation and BaseActivity it was built with.
 */
package de.dortevo.university.mobile.languageapplication.ui

import android.app.Activity
import de.dortevo.university.mobile.languageapplication.ui.notification.OnScreenInformation
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class ErrorMessageConsumer<T:Any>(
    private val weakActivity: WeakReference<*>,
    private val onScreenInformation: OnScreenInformation,
    private val baseActivity: BaseActivity
): Consumer<T> {
    override fun accept(t: T) {
        // The weak reference only gates delivery: a collected activity drops the item, while the
        // runnable draws on baseActivity.
        weakActivity.get()?.also { referent ->
            val activity = referent as Activity
            activity.runOnUiThread(ErrorMessageRunnable(t, onScreenInformation, baseActivity))
        }
    }
}
