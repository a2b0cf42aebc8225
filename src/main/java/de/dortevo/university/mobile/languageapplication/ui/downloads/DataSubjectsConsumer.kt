package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Consumer for the subjects with data value changes
 *
 * @param weakActivity the reference to the download activity
 */
class DataSubjectsConsumer<T : Any>(
    private val weakActivity: WeakReference<Activity?>,
    private val downloadsActivity: DownloadsActivity
) : io.reactivex.rxjava3.functions.Consumer<T> {
    override fun accept(it: T) {
        val activity = weakActivity.get()
        // If the activity is gone the subjects are discarded. Otherwise the update is posted to
        // the UI thread.
        if (activity != null) {
            activity.runOnUiThread(
                DataSubjectsUiRunnable(
                    it,
                    downloadsActivity
                )
            )
        }
    }
}
