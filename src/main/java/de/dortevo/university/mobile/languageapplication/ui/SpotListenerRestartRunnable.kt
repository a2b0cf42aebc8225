/*
 * Restarts the app via restartApp on the UI thread; the item must be a Boolean, and either value
 * leads to the restart.
 */
package de.dortevo.university.mobile.languageapplication.ui

import de.dortevo.university.mobile.languageapplication.ui.util.restartApp

class SpotListenerRestartRunnable(
        private val item: Any,
        private val baseActivity: BaseComposeActivity): Runnable {
    override fun run() {
        item as Boolean
        baseActivity.restartApp()
    }
}
