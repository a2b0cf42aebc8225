/*
 * Hands each accepted item to a ScreenshotRunnable on the UI thread of the referenced activity.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class ScreenshotConsumer(
    private val weakActivity: WeakReference<*>, private val wrapper: ConsumerKitWrapperActivity
) : Consumer<Any> {
    override fun accept(it: Any) {
        // If the reference has been cleared, the item is dropped. If the referent is not an
        // Activity, the cast throws.
        weakActivity.get()?.run {
            (this as Activity).runOnUiThread(
                ScreenshotRunnable(
                    it, wrapper
                )
            )
        }
    }
}
