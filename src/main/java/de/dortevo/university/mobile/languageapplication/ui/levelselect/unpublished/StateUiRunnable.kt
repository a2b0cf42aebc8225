/*
 * Turns a state string into navigation away from this screen.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect.unpublished

import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity
import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect

class StateUiRunnable(
    private val item: String?,
    private val levelSelectActivity: LevelSelectUnPublishedActivity
) :
    Runnable {

    override fun run() {
        // "complete" goes to MainActivity through startCleanRedirect and "redirect" calls the
        // activity's own redirect(); the when has no else branch, so null and every other value
        // are ignored.
        when (item) {
            "complete" -> {
                levelSelectActivity.startCleanRedirect(MainActivity::class.java)
            }
            "redirect" -> {
                levelSelectActivity.redirect()
            }
        }
    }
}
