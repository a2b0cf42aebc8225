package de.dortevo.university.mobile.languageapplication.ui.downloads

/**
 * Runnable responsible of updating the UI for the broken recording files
 *
 * @param downloadsActivity the download activity
 */
class BrokenRecordsUiRunnable(
    private val value: Any?,
    private val downloadsActivity: DownloadsActivity
) : Runnable {

    override fun run() {
        // The value must be an Int. Null or another type throws ClassCastException on the UI
        // thread.
        val brokenRecords: Int = value as Int

        downloadsActivity.brokenRecords = brokenRecords
    }
}
