/*
 * Shows the text of a ParameterizedMessage as a plain info over the compose activity's decor view.
 */
package de.dortevo.university.mobile.languageapplication.ui

import de.dortevo.university.mobile.languageapplication.ui.notification.OnScreenInformation
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage

class InfoMessageComposeRunnable(private val item: Any,private val onScreenInformation: OnScreenInformation,private val composeActivity: BaseComposeActivity) : Runnable {
    override fun run() {
        // Any other item type throws ClassCastException on this cast.
        val message: ParameterizedMessage = item as ParameterizedMessage
        onScreenInformation.info(composeActivity.decorView, message.message)
    }

}
