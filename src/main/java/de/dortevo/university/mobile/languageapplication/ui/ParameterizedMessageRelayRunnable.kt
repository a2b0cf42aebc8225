package de.dortevo.university.mobile.languageapplication.ui

import de.dortevo.university.mobile.languageapplication.ui.notification.OnScreenInformation
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage

class ParameterizedMessageRelayRunnable(
        private val item: Any,
        private val onScreenInformation: OnScreenInformation,
        private val baseActivity: BaseComposeActivity): Runnable {
    override fun run() {
        // Throws unless the item is a ParameterizedMessage; its text is shown as an info.
        val message = item as ParameterizedMessage
        onScreenInformation.info(baseActivity.decorView, message.message)
    }
}
