/*
 * Maps an event string to a navigation action on the chapter activity when run on the UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter

import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect

class ChapterEventRunnable(
    private val value: Any,
    private val chapterActivity: ChapterActivity) : Runnable {

    override fun run() {
        // Unrecognised strings do nothing, and a non-String value throws ClassCastException;
        // "navigateAndFinish" is queued through runOnUiThread, which runs it at once because this
        // already runs on the UI thread.
        when (value as String) {
            "redirect" -> chapterActivity.redirect()
            "cleanRedirect" -> { chapterActivity.startCleanRedirect(chapterActivity.nextActivity) }
            "navigateAndFinish" -> { chapterActivity.runOnUiThread(ChapterNavigateAndFinishRunnable(chapterActivity)) }
            "navigate" -> { chapterActivity.navigate() }
        }
    }
}
