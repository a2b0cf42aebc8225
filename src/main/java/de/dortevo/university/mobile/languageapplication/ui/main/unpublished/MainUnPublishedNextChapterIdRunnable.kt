/*
 * Stores the emitted value as the activity's nextChapterId.
 */
package de.dortevo.university.mobile.languageapplication.ui.main.unpublished

/**
 * Next chapter id handler
 */
class MainUnPublishedNextChapterIdRunnable(
        private val it: Any,
        private val activity: MainUnPublishedActivity
) : Runnable {
    override fun run() {
        // Throws unless the emission is a Long.
        activity.nextChapterId = it as Long
    }
}
