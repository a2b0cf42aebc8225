/*
 * Passes each emitted value, cast to ParameterizedMessage, to showDialogWithMessage on the UI
 * thread; nothing is shown if the weakly referenced activity has already been collected.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import android.app.Activity
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class MessageDialogConsumer<T : Any>(private val weakActivity: WeakReference<Activity>, private val mainActivity: MainActivity) :
    Consumer<T> {
    override fun accept(it: T) {
        weakActivity.get()?.runOnUiThread {
            it
                .let { it as ParameterizedMessage }
                .let { message ->
                    mainActivity.showDialogWithMessage(message)
                }
        }
    }
}
