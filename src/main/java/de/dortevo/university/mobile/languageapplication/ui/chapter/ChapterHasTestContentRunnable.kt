/*
 * Applies a Boolean has-test-content flag to the chapter activity and its grid.
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter

class ChapterHasTestContentRunnable(
    private val value: Any,
    private val chapterActivity: ChapterActivity) : Runnable {

    override fun run() {
        val hasTestContent = value as Boolean
        // The flag is stored on the activity first, so that field and the grid's test visibility
        // stay in step.
        chapterActivity.hasTestContent = hasTestContent
        chapterActivity.gridAdapter.isTestVisible(hasTestContent)
    }
}
