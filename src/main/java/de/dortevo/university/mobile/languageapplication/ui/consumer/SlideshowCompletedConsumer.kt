package de.dortevo.university.mobile.languageapplication.ui.consumer

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

/**
 * Forwards each accepted item, with the wrapper, to the referenced activity's UI thread as a
 * SlideshowCompletedRunnable.
 */
class SlideshowCompletedConsumer(
    private val weakActivity: WeakReference<*>, private val wrapper: ConsumerKitWrapperActivity
) : Consumer<Any> {
    override fun accept(it: Any) {
        // Once the activity is gone, the item is discarded. A non-Activity referent throws on the
        // cast.
        weakActivity.get()?.run {
            (this as Activity).runOnUiThread(
                SlideshowCompletedRunnable(
                    it, wrapper
                )
            )
        }
    }
}
