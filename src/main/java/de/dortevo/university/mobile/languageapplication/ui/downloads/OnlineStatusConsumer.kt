/*
 * Applies a Boolean online status from a stream to the activity's active flag and tells the list
 * adapter whether it is online or offline, on the UI thread while the weakly held activity still
 * exists.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class OnlineStatusConsumer<T:Any>(private val weakActivity: WeakReference<Activity>, private val downloadsActivity: DownloadsActivity): Consumer<T> {
    override fun accept(it: T) {
        weakActivity.get()?.runOnUiThread {
            it as Boolean
            downloadsActivity.active = it
            if(it) downloadsActivity.downloadsListAdapter.setCurrentlyOnline() else downloadsActivity.downloadsListAdapter.setCurrentlyOffline()
        }
    }
}
