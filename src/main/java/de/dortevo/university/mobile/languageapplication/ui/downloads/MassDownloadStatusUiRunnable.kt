package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.app.Activity
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.download.MassDownloader
import de.dortevo.university.mobile.languageapplication.ui.util.UiThreadErrorConsumer
import io.reactivex.rxjava3.core.Maybe
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

/**
 * Runnable responsible of updating the UI for the mass download status
 *
 * @param downloadsActivity the download activity
 */
class MassDownloadStatusUiRunnable(
    private val value: Any?,
    private val downloadsActivity: DownloadsActivity
) : Runnable {

    override fun run() {
        // The value must be an Int status. Null or any other type throws ClassCastException here,
        // on the UI thread.
        val status: Int = value as Int

        // the loop of "wait" messages is stopped
        downloadsActivity.waitingMessageLooper?.dispose()

        // -3 marks a broken mass download
        downloadsActivity.isMassDownloadInProgress = (status != MassDownloader.STATUS_IDLE &&
                !MassDownloader.TERMINATION_STATUSES.contains(
                    status
                )) || status == MassDownloader.STATUS_BROKEN

        // This reads previousMassDownloaderStatus before the end of run overwrites it, so -3
        // counts as broken only when the emission before it was an ongoing status.
        downloadsActivity.isMassDownloadBroken = status == MassDownloader.STATUS_BROKEN &&
                MassDownloader.ONGOING_STATUSES.contains(downloadsActivity.previousMassDownloaderStatus)

        // Runs after both flags are set, so the refresh sees the state for this status.
        downloadsActivity.refreshUI()

        // if mass download is idle or has finished
        if (status == MassDownloader.STATUS_IDLE || MassDownloader.TERMINATION_STATUSES.contains(
                status
            )
        ) {
            downloadsActivity.downloadsListAdapter.setMassDownloadInProgress(false)

            // Idle (0) only clears the adapter flag. Only termination statuses stay on screen and
            // schedule the delayed consumer.
            if (MassDownloader.TERMINATION_STATUSES.contains(status)) {
                // keep the termination status in the UI for a little bit of time
                val weakActivity = WeakReference<Activity>(downloadsActivity)
                // Two seconds later ResetStatusConsumer receives the termination status. A
                // failure in the delay goes to UiThreadErrorConsumer instead.
                val disposable = Maybe
                    .just(true)
                    .delay(2L, TimeUnit.SECONDS)
                    .subscribe(
                        ResetStatusConsumer(
                            weakActivity,
                            downloadsActivity,
                            status
                        ),
                        UiThreadErrorConsumer(weakActivity, null)
                    )

                downloadsActivity.subscription(disposable)
            }
        } else {
            // initializing
            if (status == MassDownloader.STATUS_INITIALIZING) {
                // let all selected subjects as unselected
                for (subject in downloadsActivity.selectedSubjects) {
                    // The selection is cleared in the view model because a mass download covers
                    // the whole language.
                    downloadsActivity.viewModel.change(subject.id, false)
                }

                downloadsActivity.downloadsListAdapter.setMassDownloadInProgress(true)

                downloadsActivity.ui.massDownloadLanguageHeader.text =
                    String.format(
                        downloadsActivity.getString(R.string.downloader_all_language),
                        downloadsActivity.languages.firstOrNull {
                            // If no language matches, firstOrNull yields null and the header shows
                            // the text "null" in its place.
                            it.dortevoLanguageCode == downloadsActivity.language
                        }?.name
                    )

                // update UI
                downloadsActivity.ui.massDownloadLanguageStatus.text =
                    downloadsActivity.getString(
                        R.string.downloader_all_language_initializing
                    )

                // start loop messages while waiting
                downloadsActivity.loopWaitingMessages()

                // Initializing has no measurable progress, so the indicator is indeterminate.
                // Status 2 switches it to determinate from 0.
                downloadsActivity.ui.massDownloadLanguageIndicator.isIndeterminate = true
                downloadsActivity.ui.massDownloadLanguageIndicator.progress = 0
            } else if (status == MassDownloader.STATUS_DOWNLOADING) {
                downloadsActivity.ui.massDownloadLanguageIndicator.isIndeterminate = false
                downloadsActivity.ui.massDownloadLanguageIndicator.progress = 0
            } else if (status == MassDownloader.STATUS_BROKEN) {
                if (MassDownloader.ONGOING_STATUSES.contains(downloadsActivity.previousMassDownloaderStatus)) {
                    downloadsActivity.isMassDownloadBroken = true
                }
            }
        }

        // keep the previous status in the class' field to be used later
        downloadsActivity.previousMassDownloaderStatus = status
    }
}
