/*
 * Passes each emitted value to a SpotWifiRunnable that runs on the activity's UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui

import android.app.Activity

import io.reactivex.rxjava3.functions.Consumer

import java.lang.ref.WeakReference

class SpotWifiListenerConsumer<T>(
    private val weakActivity: WeakReference<Activity?>,
    private val composeActivity: BaseComposeActivity)
    : Consumer<Any> {

    override fun accept(it: Any) {
        // The value is dropped if the weakly held activity has been garbage-collected.
        weakActivity.get()?.runOnUiThread(
            SpotWifiRunnable(
                it,
                composeActivity)
        )
    }

}
