/*
 * Hands each accepted item to a WrapperStateRunnable on the referenced activity's UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class WrapperStateConsumer(
    private val weakActivity: WeakReference<*>, private val wrapper: ConsumerKitWrapperActivity
) : Consumer<Any> {
    override fun accept(it: Any) {
        // A cleared reference drops the item. A referent that is not an Activity throws on the
        // cast.
        weakActivity.get()?.run {
            (this as Activity).runOnUiThread(
                WrapperStateRunnable(
                    it, wrapper
                )
            )
        }
    }
}
