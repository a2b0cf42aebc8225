/*
 * Shows the activity's current waiting message in the status view, then advances the index,
 * wrapping to the start after the last message.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

class WaitingMessagesRunnable(
    private val value: Any,
    private val downloadsActivity: DownloadsActivity
) :
    Runnable {
    override fun run() {
        val isDownload = value as Boolean
        downloadsActivity.ui.massDownloadLanguageStatus.text =
            downloadsActivity.waitingMessages[downloadsActivity.waitingMessagesIndex]
        // With three messages the index cycles 0, 1, 2, 0.
        downloadsActivity.waitingMessagesIndex =
            if (downloadsActivity.waitingMessagesIndex == downloadsActivity.waitingMessages.size - 1) 0 else downloadsActivity.waitingMessagesIndex + 1
    }
}
