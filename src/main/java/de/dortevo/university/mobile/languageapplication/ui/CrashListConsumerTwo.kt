/*
 * Hands each emitted item to CrashListRunnableTwo on the UI thread of the weakly held activity.
 */
package de.dortevo.university.mobile.languageapplication.ui

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class CrashListConsumerTwo<T:Any>(
    private val weakActivity: WeakReference<*>,
    private val baseActivity: BaseActivity
): Consumer<T> {
    override fun accept(t: T) {
        // When the activity has been collected, get() returns null and the item is dropped.
        weakActivity.get()?.also { referent ->
            val activity = referent as Activity
            activity.runOnUiThread(CrashListRunnableTwo(t, baseActivity))
        }
    }
}
