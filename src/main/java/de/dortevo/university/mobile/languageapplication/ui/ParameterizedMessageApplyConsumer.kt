/*
 * Bridges an RxJava stream to the UI: each item is wrapped in a ParameterizedMessageApplyRunnable
 * and posted to the weakly held activity's UI thread, or dropped once that activity has been
 * collected.
 */
package de.dortevo.university.mobile.languageapplication.ui

import android.app.Activity
import de.dortevo.university.mobile.languageapplication.ui.notification.OnScreenInformation
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class ParameterizedMessageApplyConsumer<T : Any>(
        private val weakActivity: WeakReference<Activity>,
        private val onScreenInformation: OnScreenInformation,
        private val baseActivity: BaseComposeActivity) : Consumer<T> {
    override fun accept(item: T) {
        weakActivity.get()?.runOnUiThread(ParameterizedMessageApplyRunnable(item, onScreenInformation, baseActivity))
    }
}
