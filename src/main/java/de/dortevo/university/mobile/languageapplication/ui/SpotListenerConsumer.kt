/*
 * Moves each received value onto the weakly held activity's UI thread, where a
 * SpotListenerRunnable begins the delayed restart.
 */
package de.dortevo.university.mobile.languageapplication.ui

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class SpotListenerConsumer<T>(
    private val weakActivity: WeakReference<Activity>,
    private val baseActivity: BaseActivity
) : Consumer<Any> {

    override fun accept(value: Any) {
        weakActivity.get()?.runOnUiThread(SpotListenerRunnable(value, baseActivity))
    }
}
