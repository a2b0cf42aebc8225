/*
 * Turns a state string into a call to loading(), ready() or error() on the chapter activity.
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter

class ChapterStateRunnable(
    private val value: Any,
    private val chapterActivity: ChapterActivity) : Runnable {

    override fun run() {
        // Other strings are ignored; the nested runOnUiThread calls run at once, since this
        // already runs on the UI thread.
        when (value as String) {
            "loading" -> { chapterActivity.runOnUiThread(ChapterLoadingRunnable(chapterActivity)) }
            "ready" -> { chapterActivity.runOnUiThread(ChapterReadyRunnable(chapterActivity)) }
            "error" -> { chapterActivity.runOnUiThread(ChapterErrorRunnable(chapterActivity)) }
        }
    }
}
