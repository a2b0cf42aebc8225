/*
 * Runs on the UI thread and picks which delete confirmation popup the chapter activity shows, from
 * a Boolean online flag.
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter

class ChapterDeleteConfirmationRunnable(
    private val value: Any,
    private val chapterActivity: ChapterActivity) : Runnable {

    override fun run() {

        // Any value that is not a Boolean throws ClassCastException here.
        val isOnline = value as Boolean
        if (isOnline) {
            chapterActivity.showOnlineDeleteConfirmationPopup()
        } else {
            chapterActivity.showOfflineDeleteConfirmationPopup()
        }

    }
}
