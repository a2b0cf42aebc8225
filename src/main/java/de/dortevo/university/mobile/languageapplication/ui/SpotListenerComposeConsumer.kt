/*
 * Forwards each item to a SpotListenerComposeRunnable on the weakly held activity's UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class SpotListenerComposeConsumer<T : Any>(
        private val weakActivity: WeakReference<Activity>,
        private val baseActivity: BaseComposeActivity) : Consumer<T> {
    override fun accept(item: T) {
        // Nothing happens once the activity has been collected.
        weakActivity.get()?.runOnUiThread(SpotListenerComposeRunnable(item, baseActivity))
    }
}
