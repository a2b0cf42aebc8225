/*
 * Stores the received chapter as the audio book, then reveals its mask and shows its title in the
 * label.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import android.view.View
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter

class MainActivityInitializeListenersAudioBookRunnable(private val payload: Any, private val mainActivity: MainActivity) : Runnable {

    override fun run() {
        // Assigned first so the icons runnable can later match this chapter's id to its image.
        mainActivity.audioBook = payload as Chapter
        mainActivity.ui.audioBookMask.visibility = View.VISIBLE
        mainActivity.ui.audioBookLabel.text = mainActivity.audioBook?.title
    }
}
