/*
 * Feeds each emitted map of Long keys to nullable Long sizes to the downloads list adapter's
 * setSizeOnDiskSubject, posted to the UI thread and delivered only while the weakly held activity
 * still exists.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class SizeOnDiskSubjectConsumer(private val weakActivity: WeakReference<Activity>, private val downloadsActivity: DownloadsActivity) :
    Consumer<Any> {
    override fun accept(it: Any) {
        val currentActivity = weakActivity.get()
        if (currentActivity != null) {
            currentActivity.runOnUiThread {
                val sizeOnDisk = it as Map<Long, Long?>
                downloadsActivity.downloadsListAdapter.setSizeOnDiskSubject(sizeOnDisk)
            }
        }
    }
}
