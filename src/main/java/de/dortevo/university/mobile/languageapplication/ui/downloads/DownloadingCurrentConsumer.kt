package de.dortevo.university.mobile.languageapplication.ui.downloads

import de.dortevo.university.mobile.languageapplication.ui.publishable.DownloadStatus

import io.reactivex.rxjava3.functions.Consumer

/**
 * Consume the current download count.
 *
 * @param downloadStatus the object to update the download status
 */
internal class DownloadingCurrentConsumer(
    private val downloadStatus: DownloadStatus
) : Consumer<Int> {
    override fun accept(integer: Int) {
        // A null count is stored as it is, and no default is substituted.
        downloadStatus.current = integer
    }
}
