/*
 * Shows an error notice with an action on the BaseActivity's decor view, taking the message and
 * label text from a map of ParameterizedMessage values.
 */
package de.dortevo.university.mobile.languageapplication.ui

import de.dortevo.university.mobile.languageapplication.ui.notification.OnScreenInformation
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage

class ErrorWithActionMessageRunnable(
    private val item: Any,
    private val onScreenInformation: OnScreenInformation,
    private val baseActivity: BaseActivity
): Runnable {
    override fun run() {
        // Only the keys "message" and "label" are read; a missing or null entry becomes an empty
        // string, so a map holding only "message" gives the label "", while a non-null value of
        // another type throws ClassCastException.
        val result = item as Map<*, *>
        onScreenInformation.errorWithAction(
            baseActivity.decorView,
            if (result["message"] != null) {
                (result["message"] as ParameterizedMessage).message
            } else { "" },
            if (result["label"] != null) {
                (result["label"] as ParameterizedMessage).message
            } else { "" },
        )
    }
}
