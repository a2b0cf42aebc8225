/*
 * Calls navigateAndFinish() on the chapter activity; scheduled by ChapterEventRunnable.
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter

class ChapterNavigateAndFinishRunnable(private val chapterActivity: ChapterActivity) : Runnable {

    override fun run() {
        chapterActivity.navigateAndFinish()
    }
}
