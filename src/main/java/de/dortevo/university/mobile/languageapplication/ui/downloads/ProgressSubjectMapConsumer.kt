package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Consumer for the progress subjects map value changes
 *
 * @param weakActivity the reference to the download activity
 */
class ProgressSubjectMapConsumer<T : Any>(
    private val weakActivity: WeakReference<Activity?>,
    private val downloadsActivity: DownloadsActivity
) : io.reactivex.rxjava3.functions.Consumer<T> {
    override fun accept(it: T) {
        val activity = weakActivity.get()
        if (activity != null) {
            activity.runOnUiThread(
                ProgressSubjectMapUiRunnable(
                    it,
                    downloadsActivity
                )
            )
        }
    }
}
