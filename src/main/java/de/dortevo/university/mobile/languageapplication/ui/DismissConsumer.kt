/*
 * Hands an RxJava emission to the UI thread: while the weak reference still yields an Activity, it
 * runs a DismissRunnable that dismisses the shared OnScreenInformation; otherwise the item is
 * dropped.
 */
package de.dortevo.university.mobile.languageapplication.ui

import android.app.Activity
import de.dortevo.university.mobile.languageapplication.ui.notification.OnScreenInformation
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class DismissConsumer<T : Any>(private val weakActivity: WeakReference<*>, private val onScreenInformation: OnScreenInformation) : Consumer<T> {
    override fun accept(item: T) {
        val activity: Activity? = weakActivity.get() as? Activity
        activity?.runOnUiThread(DismissRunnable(item!!,onScreenInformation))
    }

}
