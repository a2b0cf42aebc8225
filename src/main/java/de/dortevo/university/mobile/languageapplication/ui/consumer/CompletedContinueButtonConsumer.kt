/*
 * Posts each accepted item, with the wrapper, to the referenced activity's UI thread as a
 * CompletedContinueButtonRunnable.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class CompletedContinueButtonConsumer(
    private val weakActivity: WeakReference<*>, private val wrapper: ConsumerKitWrapperActivity
) : Consumer<Any> {
    override fun accept(it: Any) {
        // Nothing happens if the activity has already been collected. A non-Activity referent
        // fails the cast.
        weakActivity.get()?.run {
            (this as Activity).runOnUiThread(
                CompletedContinueButtonRunnable(
                    it, wrapper
                )
            )
        }
    }
}
