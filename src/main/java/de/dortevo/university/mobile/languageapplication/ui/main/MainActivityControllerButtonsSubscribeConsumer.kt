/*
 * Hands each item from the stream to a runnable that toggles the controller buttons on the
 * activity's UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class MainActivityControllerButtonsSubscribeConsumer(private val weakActivity: WeakReference<Activity>, private val mainActivity: MainActivity) : Consumer<Any> {
    override fun accept(item: Any) {
        // If the weakly held activity has been collected, get returns null and the item is
        // dropped.
        weakActivity.get()?.runOnUiThread(MainActivityControllerButtonsSubscribeRunnable(item, mainActivity))
    }
}
