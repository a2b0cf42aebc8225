/*
 * Reacts to an autofocus trigger on the UI thread by zooming back to the last zoomed view, only
 * while chapters are not visible.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class AutofocusTriggerConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val mainActivity: MainActivity
) : Consumer<Any?> {
    override fun accept(it: Any?) {
        // Nothing runs when the activity is gone.
        weakActivity.get()?.runOnUiThread {
            @Suppress("UNUSED_VARIABLE")
            val unusedVariable = it as Boolean
            if (mainActivity.chaptersNotVisible()) {
                mainActivity.zoomToView(mainActivity.lastZoomedView, true)
            }
        }
    }
}
