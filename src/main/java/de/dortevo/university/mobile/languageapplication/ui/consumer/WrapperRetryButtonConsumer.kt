/*
 * Forwards each accepted item, with the wrapper, to the referenced activity's UI thread as a
 * WrapperRetryButtonRunnable.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class WrapperRetryButtonConsumer(
    private val weakActivity: WeakReference<*>, private val wrapper: ConsumerKitWrapperActivity
) : Consumer<Any> {
    override fun accept(it: Any) {
        // Nothing is posted once the activity has been collected. A non-Activity referent fails
        // the cast.
        weakActivity.get()?.run {
            (this as Activity).runOnUiThread(
                WrapperRetryButtonRunnable(
                    it, wrapper
                )
            )
        }
    }
}
