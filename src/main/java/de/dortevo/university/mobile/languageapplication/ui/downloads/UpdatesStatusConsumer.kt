/*
 * Sends a per-subject UpdatesAvailableStatus from a stream to one of four activity callbacks,
 * chosen by its status string and run on the UI thread of the weakly held activity.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class UpdatesStatusConsumer<T:Any>(private val weakActivity: WeakReference<Activity>, private val downloadsActivity: DownloadsActivity): Consumer<T> {
    override fun accept(it: T) {
        weakActivity.get()?.runOnUiThread {
            val status = it as UpdatesAvailableStatus
            // Any status other than failed, available, notAvailable or checking is ignored, since
            // the when has no else.
            when(status.status) {
                "failed" -> downloadsActivity.updatesFailed(status.subjectId)
                "available" -> downloadsActivity.updatesAvailable(status.subjectId)
                "notAvailable" -> downloadsActivity.updatesNotAvailable(status.subjectId)
                "checking" -> downloadsActivity.updatesChecking(status.subjectId)
            }
        }
    }
}
