/*
 * Brings the delayed restart signal back to the UI thread. If the activity has been collected by
 * then, no restart happens.
 */
package de.dortevo.university.mobile.languageapplication.ui

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class SpotRestartConsumer<T>(
    private val weakActivity: WeakReference<Activity>,
    private val baseActivity: BaseActivity
) : Consumer<Any> {

    override fun accept(value: Any) {
        weakActivity.get()?.runOnUiThread(SpotRestartRunnable(value, baseActivity))
    }
}
