/*
 * Treats the emitted value as a Long-to-Boolean map and passes it to the list adapter as offline
 * flags.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

class AvailableOfflineRunnable(
    private val value: Any,
    private val downloadsActivity: DownloadsActivity
) :
    Runnable {
    override fun run() {
        val availableOffline = value as Map<Long, Boolean>
        downloadsActivity.downloadsListAdapter.setAvailableOffline(availableOffline)
    }
}
