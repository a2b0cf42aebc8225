/*
 * Posts each accepted item to the referenced activity's UI thread inside a WrapperUrlRunnable.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class WrapperUrlConsumer(
    private val weakActivity: WeakReference<*>, private val wrapper: ConsumerKitWrapperActivity
) : Consumer<Any> {
    override fun accept(it: Any) {
        // If the activity has been collected, the item is ignored. A non-Activity referent fails
        // the cast.
        weakActivity.get()?.run {
            (this as Activity).runOnUiThread(
                WrapperUrlRunnable(
                    it, wrapper
                )
            )
        }
    }
}
