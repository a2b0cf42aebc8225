package de.dortevo.university.mobile.languageapplication.ui.downloads

import de.dortevo.university.mobile.languageapplication.ui.publishable.DownloadStatus

import io.reactivex.rxjava3.functions.Consumer

/**
 * Consume the count of assets to be downloaded in total.
 *
 * @param downloadStatus the object to update the download status
 */
internal class DownloadingTotalConsumer(
    private val downloadStatus: DownloadStatus
) : Consumer<Int> {
    override fun accept(integer: Int) {
        // Null is written through unchanged. Each emission replaces the total rather than adding
        // to it.
        downloadStatus.total = integer
    }
}
