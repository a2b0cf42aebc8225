package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Consumer for the Spot server live value changes
 *
 * @param weakActivity the reference to the download activity
 */
class SpotServerConsumer<T : Any>(
    private val weakActivity: WeakReference<Activity?>,
    private val downloadsActivity: DownloadsActivity
) : io.reactivex.rxjava3.functions.Consumer<T> {
    override fun accept(it: T) {
        val activity = weakActivity.get()
        // Ping results after the activity is collected are dropped. The views are only changed on
        // the UI thread.
        if (activity != null) {
            activity.runOnUiThread(
                SpotServerUiRunnable(
                    it,
                    downloadsActivity
                )
            )
        }
    }
}
