/*
 * Applies a mass download progress value to the downloads screen: every value goes to the list
 * adapter, while only values without an entity also drive the language-wide indicator and, during
 * downloading, its status text.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.api.Statistics
import de.dortevo.university.mobile.languageapplication.download.MassDownloader
import de.dortevo.university.mobile.languageapplication.download.MassDownloaderProgress

/**
 * Runnable responsible of updating the UI for the mass download progress
 *
 * @param downloadsActivity the download activity
 */
class MassDownloadProgressUiRunnable(
    private val value: Any?,
    private val downloadsActivity: DownloadsActivity
) : Runnable {

    /**
     * Touches views, so it must run on the UI thread; MassDownloadProgressConsumer posts it there.
     */
    override fun run() {
        val progress: MassDownloaderProgress = value as MassDownloaderProgress

        downloadsActivity.downloadsListAdapter.setMassDownloadProgress(progress)

        // only progress without an entity updates the language indicator
        if (progress.entity == null) {
            // progressItems is scaled as a fraction, for example 0.425 becomes 42.5 and truncates
            // to 42.
            downloadsActivity.ui.massDownloadLanguageIndicator.progress =
                (progress.progressItems * 100).toInt()

            if (progress.status == MassDownloader.STATUS_DOWNLOADING) {
                // Speed shows 0.0 when no latest statistics value exists.
                downloadsActivity.ui.massDownloadLanguageStatus.text = String.format(
                    downloadsActivity.getString(R.string.downloader_all_language_status_items),
                    progress.currentItems,
                    progress.totalItems,
                    progress.progressItems * 100,
                    Statistics.latestInMegabytesPerSecondValue?.speed ?: 0.0f
                )
            }
        }
    }
}
