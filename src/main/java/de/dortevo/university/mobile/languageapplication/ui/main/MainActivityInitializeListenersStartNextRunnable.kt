/*
 * Launches the activity's next screen for a result when the flag is false.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import android.content.Intent

class MainActivityInitializeListenersStartNextRunnable(private val payload: Any, private val mainActivity: MainActivity) : Runnable {

    override fun run() {
        // A true flag does nothing; false starts nextActivity with request code 0.
        if (!(payload as Boolean)) {
            mainActivity.startActivityForResult(
                Intent(mainActivity, mainActivity.nextActivity),
                0
            )
        }
    }
}
