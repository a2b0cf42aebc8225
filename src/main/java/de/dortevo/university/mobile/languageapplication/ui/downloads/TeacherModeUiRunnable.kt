package de.dortevo.university.mobile.languageapplication.ui.downloads

/**
 * Runnable responsible of updating the UI for the teacher mode
 *
 * @param downloadsActivity the download activity
 */
class TeacherModeUiRunnable(
    private val value: Any?,
    private val downloadsActivity: DownloadsActivity
) : Runnable {

    override fun run() {
        val canGoTeacherMode: Boolean = value as Boolean

        // Stored before setDownloadDetailsItemVisibility runs, so that call sees the new value.
        downloadsActivity.canGoTeacherMode = canGoTeacherMode
        downloadsActivity.setDownloadDetailsItemVisibility()
    }
}
