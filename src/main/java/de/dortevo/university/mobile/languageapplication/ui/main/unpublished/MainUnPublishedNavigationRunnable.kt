/*
 * Turns a command string into an activity action: navigate, a clean redirect to nextActivity, or
 * redirect. Any other string does nothing.
 */
package de.dortevo.university.mobile.languageapplication.ui.main.unpublished

import androidx.appcompat.app.AppCompatActivity
import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect

/**
 * Navigation handler
 */
class MainUnPublishedNavigationRunnable(
        private val it: Any,
        private val activity: MainUnPublishedActivity
) : Runnable {

    /**
     * cleanRedirect uses whatever nextActivity holds when it runs, so
     * MainUnPublishedNextActivityRunnable must have run before it.
     */
    override fun run() = when (it as String) {
        "navigate" -> activity.navigate()
        "cleanRedirect" -> (activity as AppCompatActivity).startCleanRedirect(activity.nextActivity)
        "redirect" -> activity.redirect()
        else -> {
        }
    }
}
