/*
 * Forwards each emitted value, cast to Boolean, to changeControllerButtonsVisibility on the UI
 * thread, only while the weakly referenced activity is still reachable; otherwise the value is
 * ignored.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class ControllerButtonsConsumer<T : Any>(private val weakActivity: WeakReference<Activity>, private val mainActivity: MainActivity) :
    Consumer<T> {
    override fun accept(it: T) {
        weakActivity.get()?.runOnUiThread {
            it
                .let { it as Boolean }
                .let { boolean ->
                    mainActivity.changeControllerButtonsVisibility(boolean)
                }
        }
    }
}
