package de.dortevo.university.mobile.languageapplication.ui.downloads

import de.dortevo.university.mobile.languageapplication.download.MassDownloaderProgress

/**
 * Runnable responsible of updating the UI for the progress subjects map
 *
 * @param downloadsActivity the download activity
 */
class ProgressSubjectMapUiRunnable(
    private val value: Any?,
    private val downloadsActivity: DownloadsActivity
) : Runnable {

    override fun run() {
        // Unchecked cast to a map of Long keys and Float progress. Only Map itself is checked at
        // run time.
        val progressSubjectMap = value as Map<Long, MassDownloaderProgress>

        downloadsActivity.downloadsListAdapter.setMassDownloaderProgressSubjectMap(
            progressSubjectMap
        )
    }
}
