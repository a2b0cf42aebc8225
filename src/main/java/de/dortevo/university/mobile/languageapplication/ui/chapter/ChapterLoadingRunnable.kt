/*
 * Calls the chapter activity's loading(); scheduled by ChapterStateRunnable for "loading".
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter

class ChapterLoadingRunnable(private val chapterActivity: ChapterActivity) : Runnable {

    override fun run() {

        chapterActivity.loading()
    }
}
