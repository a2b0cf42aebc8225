/*
 * Maps an emitted status string onto the activity's error, ready or loading state, on the UI
 * thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class StatusConsumer<T : Any>(private val weakActivity: WeakReference<Activity>, private val mainActivity: MainActivity):
    Consumer<T> {
    override fun accept(it: T) {
        weakActivity.get()?.runOnUiThread {
            // Strings other than these three exact lowercase values match no branch and change
            // nothing.
            when (it.let { it as String }) {
                "error" -> { mainActivity.error() }
                "ready" -> { mainActivity.ready() }
                "loading" -> { mainActivity.loading() }
            }
        }
    }
}
