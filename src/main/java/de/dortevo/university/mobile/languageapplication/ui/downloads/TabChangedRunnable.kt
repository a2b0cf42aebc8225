/*
 * On the UI thread, checks the value is a Boolean, then calls the activity's onTabChanged.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

class TabChangedRunnable(
    private val value: Any,
    private val downloadsActivity: DownloadsActivity
) :
    Runnable {
    override fun run() {
        val isChapters  = value as Boolean
        downloadsActivity.onTabChanged()
    }
}
