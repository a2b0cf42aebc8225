/*
 * Shows the message and label texts carried in a map event through onScreenInformation.apply, on
 * baseActivity's decor view.
 */
package de.dortevo.university.mobile.languageapplication.ui

import de.dortevo.university.mobile.languageapplication.ui.notification.OnScreenInformation
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage

class ApplyRunnable (
        private val value: Any,
        private val onScreenInformation: OnScreenInformation,
        private val baseActivity: BaseActivity
) : Runnable {

    override fun run() {
        val applyMap = value as Map<String, Any>

        // A missing key becomes an empty string, so a map holding only "message" shows an empty
        // label. Each present entry must be a ParameterizedMessage, or the cast throws.
        onScreenInformation.apply(baseActivity.decorView, applyMap["message"]?.let { (applyMap["message"] as ParameterizedMessage).message } ?: "", applyMap["label"]?.let { (applyMap["label"] as ParameterizedMessage).message } ?: "")
    }
}
