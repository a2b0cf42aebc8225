/*
 * Posts a SpotListenerRestartRunnable for each stream item onto the weakly held activity's UI
 * thread, dropping the item once that activity has been collected.
 */
package de.dortevo.university.mobile.languageapplication.ui

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class SpotListenerRestartConsumer<T : Any>(
        private val weakActivity: WeakReference<Activity>,
        private val baseActivity: BaseComposeActivity) : Consumer<T> {
    override fun accept(item: T) {
        weakActivity.get()?.runOnUiThread(SpotListenerRestartRunnable(item, baseActivity))
    }
}
