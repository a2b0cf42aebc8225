/*
 * Reacts to a stream of ids of subjects being updated. For each id it marks that subject in the
 * adapter, sets isUpdateInProgress, writes a status line with the subject's title and redraws;
 * UpdateFinishedConsumer clears the same flag.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.app.Activity
import de.dortevo.university.mobile.languageapplication.R
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class UpdateProgressConsumer<T:Any>(private val weakActivity: WeakReference<Activity>, private val downloadsActivity: DownloadsActivity): Consumer<T> {
    override fun accept(it: T) {
        weakActivity.get()?.runOnUiThread {
            val updatingSubjectId = it as Long
            downloadsActivity.downloadsListAdapter.setUpdateInProgress(updatingSubjectId)
            downloadsActivity.isUpdateInProgress = true
            downloadsActivity.ui.updateProgressStatus.text =
                String.format(
                    downloadsActivity.getString(R.string.downloads_update_progress_status),
                    downloadsActivity.dataSubjects.firstOrNull { subject -> subject.id == updatingSubjectId }?.title
                )
            downloadsActivity.refreshUI()
        }
    }
}
