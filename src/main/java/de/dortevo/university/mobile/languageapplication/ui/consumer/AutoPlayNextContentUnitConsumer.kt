/*
 * Forwards each accepted item to the UI thread of the referenced activity, wrapped in an
 * AutoPlayNextContentUnitRunnable together with the wrapper.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class AutoPlayNextContentUnitConsumer(
    private val weakActivity: WeakReference<*>, private val wrapper: ConsumerKitWrapperActivity
) : Consumer<Any> {
    override fun accept(it: Any) {
        // Once the weak reference is cleared, the item is dropped silently. A referent that is not
        // an Activity throws on the cast.
        weakActivity.get()?.run {
            (this as Activity).runOnUiThread(
                AutoPlayNextContentUnitRunnable(
                    it, wrapper
                )
            )
        }
    }
}
