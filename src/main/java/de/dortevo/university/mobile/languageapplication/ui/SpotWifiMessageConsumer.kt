/*
 * Receives messages and hands each to a SpotWifiMessageRunnable on the activity's UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui

import android.app.Activity

import io.reactivex.rxjava3.functions.Consumer

import java.lang.ref.WeakReference

class SpotWifiMessageConsumer<T>(private val weakActivity: WeakReference<*>, private val baseActivity: BaseActivity) :
    Consumer<Any> {

    override fun accept(message: Any) {
        // Drops the message if the referent was collected or is not an Activity.
        val activity = weakActivity.get() as? Activity
        if (activity != null) {
            activity.runOnUiThread(SpotWifiMessageRunnable(message, baseActivity))
        }
    }
}
