/*
 * Drives the downloads screen's state from emitted strings, on the UI thread of the weakly held
 * activity. The values "ready", "loading" and "error" each set isReady and call the matching
 * activity method. A call to refreshUI follows in every case.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class StateConsumer(private val weakActivity: WeakReference<Activity>, private val downloadsActivity: DownloadsActivity) :
    Consumer<Any> {
    override fun accept(it: Any) {
        val currentActivity = weakActivity.get()
        if (currentActivity != null) {
            currentActivity.runOnUiThread {
                // isReady is assigned before each callback, so ready(), loading() and error()
                // already see the new flag.
                when(it as String) {
                    "ready" -> {
                        downloadsActivity.isReady = true
                        downloadsActivity.ready()
                    }
                    "loading" -> {
                        downloadsActivity.isReady = false
                        downloadsActivity.loading()
                    }
                    "error" -> {
                        downloadsActivity.isReady = false
                        downloadsActivity.error()
                    }
                }
                // Runs after every emission, including strings that match none of the three cases
                // and change no state.
                downloadsActivity.refreshUI()
            }
        }
    }
}
