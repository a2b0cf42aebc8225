/*
 * Stores each emitted value, cast to Throwable, in the downloads activity's downloadingException
 * field on the UI thread. Nothing here displays it, and emissions that arrive after the weakly
 * held activity is collected are dropped.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class DownloadingExceptionConsumer(private val weakActivity: WeakReference<Activity>, private val downloadsActivity: DownloadsActivity) :
    Consumer<Any> {
    override fun accept(it: Any) {
        val currentActivity = weakActivity.get()
        if (currentActivity != null) {
            currentActivity.runOnUiThread {
                downloadsActivity.downloadingException = it as Throwable
            }
        }
    }
}
