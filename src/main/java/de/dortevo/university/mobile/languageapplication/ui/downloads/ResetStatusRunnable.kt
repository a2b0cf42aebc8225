/*
 * On the UI thread, first clears subject statuses in the list adapter, then also clears subject
 * icons when the status is MassDownloader's canceled or failed code.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import de.dortevo.university.mobile.languageapplication.download.MassDownloader

class ResetStatusRunnable(
    private val value: Any,
    private val downloadsActivity: DownloadsActivity,
    private val status: Int?
) : Runnable {
    override fun run() {
        val isChapters = value as Boolean
        downloadsActivity.downloadsListAdapter.resetSubjectStatuses()
        // A null status or any other code leaves the icons untouched.
        if (status != null) {
            if (status == MassDownloader.STATUS_CANCELED) {
                downloadsActivity.downloadsListAdapter.resetSubjectIcons()
            } else if (status == MassDownloader.STATUS_FAILED) {
                downloadsActivity.downloadsListAdapter.resetSubjectIcons()
            }
        }
    }
}
