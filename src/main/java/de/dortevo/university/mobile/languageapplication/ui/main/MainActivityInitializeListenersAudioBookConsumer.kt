/*
 * Moves each audio book item from the emitting thread onto the activity's UI thread, where a
 * runnable shows it.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class MainActivityInitializeListenersAudioBookConsumer(private val weakActivity: WeakReference<Activity>, private val mainActivity: MainActivity) :
    Consumer<Any> {

    override fun accept(item: Any) {
        // Nothing happens once the weak reference is cleared, so late items after teardown are
        // ignored.
        weakActivity.get()?.runOnUiThread(MainActivityInitializeListenersAudioBookRunnable(item, mainActivity))
    }
}
