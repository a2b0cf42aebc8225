/*
 * Posts each received value to the weakly held activity's UI thread inside an InfoMessageRunnable.
 * Unlike the other consumers here, it passes only onScreenInformation and no BaseActivity.
 */
package de.dortevo.university.mobile.languageapplication.ui

import android.app.Activity
import de.dortevo.university.mobile.languageapplication.ui.notification.OnScreenInformation
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class InfoMessageConsumer<T>(
        private val weakActivity: WeakReference<Activity>,
        private val onScreenInformation: OnScreenInformation
) : Consumer<Any> {

    override fun accept(value: Any) {
        // Nothing is queued when the activity reference is cleared.
        weakActivity.get()?.runOnUiThread(InfoMessageRunnable(value, onScreenInformation))
    }
}
