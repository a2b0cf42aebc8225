/*
 * Routes each received value to an InfoCelebrationRunnable, which runs on the UI thread of the
 * weakly held activity.
 */
package de.dortevo.university.mobile.languageapplication.ui

import android.app.Activity
import de.dortevo.university.mobile.languageapplication.ui.notification.OnScreenInformation
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class InfoCelebrationConsumer<T>(
    private val weakActivity: WeakReference<Activity>,
    private val onScreenInformation: OnScreenInformation,
    private val baseActivity: BaseActivity
) : Consumer<Any> {

    override fun accept(value: Any) {
        // If get() returns null because the activity is gone, the celebration is skipped.
        weakActivity.get()?.runOnUiThread(InfoCelebrationRunnable(value, onScreenInformation, baseActivity))
    }
}
