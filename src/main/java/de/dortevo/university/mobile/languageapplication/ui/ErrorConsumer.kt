/*
 * Hands an emitted item to the UI thread as an ErrorRunnable. It needs the weak reference to still
 * yield an Activity; a cleared reference or non-Activity referent drops the item.
 */
package de.dortevo.university.mobile.languageapplication.ui

import android.app.Activity
import de.dortevo.university.mobile.languageapplication.ui.notification.OnScreenInformation
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class ErrorConsumer<T : Any>(private val weakActivity: WeakReference<*>, private val onScreenInformation: OnScreenInformation,private val composeActivity: BaseComposeActivity) : Consumer<T> {
    override fun accept(item: T) {
        val activity: Activity? = weakActivity.get() as? Activity
        activity?.runOnUiThread(ErrorRunnable(item!!,onScreenInformation,composeActivity))
    }

}
