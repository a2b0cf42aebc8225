/*
 * Receives Boolean items from an RxJava stream and casts each one on the UI thread while the
 * activity is still reachable.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersharebatches

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class UiThreadBooleanConsumer<T : Any>(private val weakActivity: WeakReference<Activity?>) : Consumer<T> {
    override fun accept(it: T) {
        weakActivity.get()?.runOnUiThread {
            val resume = it as Boolean
        }
    }
}
