/*
 * Restarts the application through the restartApp extension on baseActivity. The incoming value
 * must be a Boolean.
 */
package de.dortevo.university.mobile.languageapplication.ui

import de.dortevo.university.mobile.languageapplication.ui.util.restartApp

class SpotRestartRunnable(
    private val value: Any,
    private val baseActivity: BaseActivity
) : Runnable {

    override fun run() {
        val textValue = value as Boolean
        baseActivity.restartApp()
    }
}
