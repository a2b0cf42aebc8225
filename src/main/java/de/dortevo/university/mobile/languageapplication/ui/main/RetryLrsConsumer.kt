/*
 * Shows the retry button for failed LRS progress on the UI thread whenever a value arrives; the
 * value is cast to Boolean, but true and false both lead to the same call.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class RetryLrsConsumer<T : Any>(private val weakActivity: WeakReference<Activity>, private val mainActivity: MainActivity):
    Consumer<T> {
    override fun accept(it: T) {
        weakActivity.get()?.runOnUiThread {
            it.let { it as Boolean}
                .let { mainActivity.showRetryLrsProgressFailedButton() }
        }
    }
}
