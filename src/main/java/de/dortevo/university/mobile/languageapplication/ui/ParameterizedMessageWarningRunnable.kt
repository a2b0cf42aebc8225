/*
 * Shows a warning on the activity's decor view with the text of a ParameterizedMessage item; the
 * cast at the start of run throws ClassCastException for any other item type.
 */
package de.dortevo.university.mobile.languageapplication.ui

import de.dortevo.university.mobile.languageapplication.ui.notification.OnScreenInformation
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage

class ParameterizedMessageWarningRunnable(
        private val item: Any,
        private val onScreenInformation: OnScreenInformation,
        private val baseActivity: BaseComposeActivity): Runnable {
    override fun run() {
        val message = item as ParameterizedMessage
        onScreenInformation.warning(baseActivity.decorView, message.message)
    }
}
