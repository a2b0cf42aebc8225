/*
 * Passes a Double test progress value to the chapter grid adapter.
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter

class ChapterTestProgressRunnable(
    private val value: Any,
    private val chapterActivity: ChapterActivity) : Runnable {

    override fun run() {
        // The cast needs a boxed Double; an Int or Float value throws ClassCastException.
        val testProgress = value as Double
        chapterActivity.gridAdapter.setTestProgress(testProgress)
    }
}
