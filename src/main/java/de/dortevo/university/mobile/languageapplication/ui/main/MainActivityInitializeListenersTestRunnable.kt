/*
 * Stores the received chapter as the test and makes its button visible with the chapter title as
 * label.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import android.view.View
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter

class MainActivityInitializeListenersTestRunnable(private val payload: Any, private val mainActivity: MainActivity) : Runnable {

    override fun run() {
        // Stored before the icons runnable runs so it can match this id and set the button image.
        mainActivity.test = payload as Chapter
        mainActivity.ui.buttonTest.visibility = View.VISIBLE
        mainActivity.ui.buttonTestLabel.text = mainActivity.test?.title
    }
}
