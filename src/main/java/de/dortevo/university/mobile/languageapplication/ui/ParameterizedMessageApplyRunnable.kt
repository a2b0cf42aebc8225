/*
 * Shows an apply notification on the activity's decor view from a map item whose "message" and
 * "label" entries must be ParameterizedMessage values.
 */
package de.dortevo.university.mobile.languageapplication.ui

import de.dortevo.university.mobile.languageapplication.ui.notification.OnScreenInformation
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage

class ParameterizedMessageApplyRunnable(
        private val item: Any,
        private val onScreenInformation: OnScreenInformation,
        private val baseActivity: BaseComposeActivity): Runnable {
    override fun run() {
        // Throws ClassCastException unless the item is a Map; a missing or null key below becomes
        // an empty string.
        item as Map<*, *>
        onScreenInformation.apply(baseActivity.decorView, item["message"]?.let { (item["message"] as ParameterizedMessage).message } ?: "", item["label"]?.let {(item["label"] as ParameterizedMessage).message} ?: "")
    }
}
