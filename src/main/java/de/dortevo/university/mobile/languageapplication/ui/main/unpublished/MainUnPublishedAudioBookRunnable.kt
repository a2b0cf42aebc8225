/*
 * Stores the emitted chapter as the activity's audio book, then shows the audio book mask labelled
 * with the chapter title.
 */
package de.dortevo.university.mobile.languageapplication.ui.main.unpublished

import android.view.View
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter

/**
 * Audio book handler
 */
class MainUnPublishedAudioBookRunnable(
        private val it: Any,
        private val activity: MainUnPublishedActivity
) : Runnable {
    override fun run() {
        // Throws ClassCastException unless the emission is a Chapter.
        val content = it as Chapter
        // MainUnPublishedIconsRunnable matches icons against this id.
        activity.audioBook = content
        activity.ui.audioBookMask.visibility = View.VISIBLE
        activity.ui.audioBookLabel.text = content.title
    }
}
