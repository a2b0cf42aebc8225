/*
 * Copies a Boolean checking-for-updates flag from a stream into the activity and redraws it on the
 * UI thread, doing nothing once the weakly held activity is gone.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class CheckingForUpdatesConsumer<T:Any>(private val weakActivity: WeakReference<Activity>, private val downloadsActivity: DownloadsActivity): Consumer<T> {
    override fun accept(it: T) {
        weakActivity.get()?.runOnUiThread {
            it as Boolean
            downloadsActivity.isCheckingForUpdates = it
            downloadsActivity.refreshUI()
        }
    }
}
