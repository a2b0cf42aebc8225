/*
 * Posts each accepted item to the referenced activity's UI thread wrapped in a
 * WrapperLanguageRunnable.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class WrapperLanguageConsumer(
    private val weakActivity: WeakReference<*>, private val wrapper: ConsumerKitWrapperActivity
) : Consumer<Any> {
    override fun accept(it: Any) {
        // If the reference is cleared, the item is dropped. If the referent is not an Activity,
        // the cast throws.
        weakActivity.get()?.run {
            (this as Activity).runOnUiThread(
                WrapperLanguageRunnable(
                    it, wrapper
                )
            )
        }
    }
}
