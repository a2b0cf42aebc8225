/*
 * Casts the payload to a Bitmap on the UI thread and hands it to the activity's background loader.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import android.graphics.Bitmap

class MainActivityInitializeListenersBackgroundRunnable(private val payload: Any, private val mainActivity: MainActivity) : Runnable {

    override fun run() {
        mainActivity.tryToLoadBackground(payload as Bitmap)
    }
}
