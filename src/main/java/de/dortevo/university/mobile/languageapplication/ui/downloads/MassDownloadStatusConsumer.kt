package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Consumer for the mass download status value changes
 *
 * @param weakActivity the reference to the download activity
 */
class MassDownloadStatusConsumer<T : Any>(
    private val weakActivity: WeakReference<Activity?>,
    private val downloadsActivity: DownloadsActivity
) : io.reactivex.rxjava3.functions.Consumer<T> {
    override fun accept(it: T) {
        // The activity may already be collected. The value is then dropped, not kept for later.
        val activity = weakActivity.get()
        if (activity != null) {
            // accept may run on any thread, so views are only touched inside the runnable on the
            // UI thread.
            activity.runOnUiThread(
                MassDownloadStatusUiRunnable(
                    it,
                    downloadsActivity
                )
            )
        }
    }
}
