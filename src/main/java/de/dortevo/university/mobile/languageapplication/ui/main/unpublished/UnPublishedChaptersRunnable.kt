package de.dortevo.university.mobile.languageapplication.ui.main.unpublished

import de.dortevo.university.mobile.languageapplication.data.entity.ChapterNoFilter

class UnPublishedChaptersRunnable(
    private val item: Any,
    private val mainActivity: MainUnPublishedActivity
) : Runnable {
    /**
     * Runs on the UI thread, and item must be a List of ChapterNoFilter.
     */
    override fun run() {
        mainActivity.showUnPublishedChapters(item as List<ChapterNoFilter>)
    }
}
