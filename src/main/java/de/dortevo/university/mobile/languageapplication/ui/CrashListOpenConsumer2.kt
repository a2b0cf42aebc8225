/*
 * Receives an item from an RxJava stream and, while the weakly held object is still an Activity,
 * runs a CrashListOpenRunnable2 with it on that Activity's UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class CrashListOpenConsumer2<T : Any>(private val weakActivity: WeakReference<*>, private val composeActivity: BaseComposeActivity) : Consumer<T> {
    override fun accept(item: T) {
        val activity: Activity? = weakActivity.get() as? Activity
        activity?.runOnUiThread(CrashListOpenRunnable2(item!!,composeActivity))
    }

}
