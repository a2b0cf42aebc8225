/*
 * Reads the "message" and "label" entries from a map event and passes their texts to
 * onScreenInformation.imply, anchored on baseActivity's decor view.
 */
package de.dortevo.university.mobile.languageapplication.ui

import de.dortevo.university.mobile.languageapplication.ui.notification.OnScreenInformation
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage

class ImplyRunnable(
        private val value: Any,
        private val onScreenInformation: OnScreenInformation,
        private val baseActivity: BaseActivity
) : Runnable {

    override fun run() {
        val implyMap = value as Map<String, Any>

        // For a map without "label", the label argument is "". A value that is not a Map, or an
        // entry that is not a ParameterizedMessage, throws ClassCastException on the UI thread.
        onScreenInformation.imply(baseActivity.decorView, implyMap["message"]?.let { (implyMap["message"] as ParameterizedMessage).message } ?: "", implyMap["label"]?.let { (implyMap["label"] as ParameterizedMessage).message } ?: "")
    }
}
