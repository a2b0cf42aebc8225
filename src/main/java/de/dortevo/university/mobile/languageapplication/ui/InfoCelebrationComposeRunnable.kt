/*
 * Shows the text of a ParameterizedMessage as a celebration info over the compose activity's decor
 * view.
 */
package de.dortevo.university.mobile.languageapplication.ui

import de.dortevo.university.mobile.languageapplication.ui.notification.OnScreenInformation
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage

class InfoCelebrationComposeRunnable(private val item: Any,private val onScreenInformation: OnScreenInformation,private val composeActivity: BaseComposeActivity) : Runnable {
    override fun run() {
        // The item arrives untyped, so anything other than a ParameterizedMessage throws
        // ClassCastException here.
        val message: ParameterizedMessage = item as ParameterizedMessage
        onScreenInformation.infoCelebration(composeActivity.decorView, message.message)
    }

}
