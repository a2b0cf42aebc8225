/*
 * Forwards each accepted item, with the wrapper, to the referenced activity's UI thread as a
 * WrapperFeedbackRunnable.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class WrapperFeedbackConsumer(
    private val weakActivity: WeakReference<*>, private val wrapper: ConsumerKitWrapperActivity
) : Consumer<Any> {
    override fun accept(it: Any) {
        // Items that arrive after the activity is collected are ignored. A non-Activity referent
        // throws on the cast.
        weakActivity.get()?.run {
            (this as Activity).runOnUiThread(
                WrapperFeedbackRunnable(
                    it, wrapper
                )
            )
        }
    }
}
