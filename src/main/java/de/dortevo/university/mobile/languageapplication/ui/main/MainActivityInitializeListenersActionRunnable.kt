/*
 * Maps a string command to one of the activity's navigation calls, such as a redirect, a
 * result-returning navigation or an external link, and runs it on the UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect

class MainActivityInitializeListenersActionRunnable(private val payload: Any, private val mainActivity: MainActivity) : Runnable {

    override fun run() {
        // A non-String payload throws ClassCastException; a string outside these five matches no
        // branch and does nothing.
        when (payload as String) {
            "navigate" -> mainActivity.navigate()
            "navigateWithResult" -> mainActivity.navigateWithResult()
            "cleanRedirect" -> mainActivity.startCleanRedirect(mainActivity.nextActivity)
            "redirect" -> mainActivity.redirect()
            "externalLink" -> mainActivity.externalLink()
        }
    }
}
