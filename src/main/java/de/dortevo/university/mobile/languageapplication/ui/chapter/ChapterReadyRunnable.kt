/*
 * Calls the chapter activity's ready(); scheduled by ChapterStateRunnable for "ready".
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter

class ChapterReadyRunnable(private val chapterActivity: ChapterActivity) : Runnable {

    override fun run() {

        chapterActivity.ready()
    }
}
