/*
 * Displays the text of a ParameterizedMessage as a success celebration on baseActivity's decor
 * view, through onScreenInformation.
 */
package de.dortevo.university.mobile.languageapplication.ui

import de.dortevo.university.mobile.languageapplication.ui.notification.OnScreenInformation
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage

class SuccessCelebrationRunnable(
    private val value: Any,
    private val onScreenInformation: OnScreenInformation,
    private val baseActivity: BaseActivity
) : Runnable {

    override fun run() {
        // Values of any other type throw ClassCastException here, inside the UI-thread runnable.
        val textValue = value as ParameterizedMessage
        onScreenInformation.successCelebration(baseActivity.decorView, textValue.message)
    }
}
