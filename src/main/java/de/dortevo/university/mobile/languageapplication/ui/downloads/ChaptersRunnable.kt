/*
 * On the UI thread, casts the value to Boolean and hands the chapter list given at construction to
 * the list adapter.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter

class ChaptersRunnable(
    private val value: Any,
    private val downloadsActivity: DownloadsActivity,
    private val chapters: List<Chapter>?
    ) : Runnable {
    override fun run() {
        val isPreviewChapters  = value as Boolean

        downloadsActivity.downloadsListAdapter.setChapters(chapters!!)

    }
}
