/*
 * Pushes each emitted Long-keyed DownloadStatus map to the downloads list adapter through
 * setCurrentlyDownloading, posted to the UI thread of the weakly held activity; if that activity
 * has been collected, the emission is discarded.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.app.Activity
import de.dortevo.university.mobile.languageapplication.ui.publishable.DownloadStatus
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class CurrentlyDownloadingConsumer(private val weakActivity: WeakReference<Activity>, private val downloadsActivity: DownloadsActivity) :
    Consumer<Any> {
    override fun accept(it: Any) {
        val currentActivity = weakActivity.get()
        if (currentActivity != null) {
            currentActivity.runOnUiThread {
                downloadsActivity.downloadsListAdapter.setCurrentlyDownloading(it as Map<Long, DownloadStatus>)
            }
        }
    }
}
