/*
 * Keeps each emitted map of redirect parameters on the main activity, assigned on the UI thread;
 * nothing is stored after the activity is gone.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import android.app.Activity
import java.io.Serializable
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class RedirectParametersConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val mainActivity: MainActivity
) : Consumer<Any?> {
    override fun accept(it: Any?) {
        weakActivity.get()?.runOnUiThread {
            mainActivity.redirectParameters = it as Map<String, Serializable>
        }
    }
}
