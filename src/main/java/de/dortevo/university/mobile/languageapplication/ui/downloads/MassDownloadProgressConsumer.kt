package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Consumer for the mass download progress value changes
 *
 * @param weakActivity the reference to the download activity
 */
class MassDownloadProgressConsumer<T : Any>(
    private val weakActivity: WeakReference<Activity?>,
    private val downloadsActivity: DownloadsActivity
) : io.reactivex.rxjava3.functions.Consumer<T> {
    override fun accept(it: T) {
        val activity = weakActivity.get()
        // Progress arriving after the activity is collected is dropped. Otherwise it is applied on
        // the UI thread.
        if (activity != null) {
            activity.runOnUiThread(
                MassDownloadProgressUiRunnable(
                    it,
                    downloadsActivity
                )
            )
        }
    }
}
