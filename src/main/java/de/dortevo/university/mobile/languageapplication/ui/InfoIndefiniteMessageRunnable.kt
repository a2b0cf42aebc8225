/*
 * Shows the text of a ParameterizedMessage through infoIndefinite, anchored on the BaseActivity's
 * decor view.
 */
package de.dortevo.university.mobile.languageapplication.ui

import de.dortevo.university.mobile.languageapplication.ui.notification.OnScreenInformation
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage

class InfoIndefiniteMessageRunnable(
    private val item: Any,
    private val onScreenInformation: OnScreenInformation,
    private val baseActivity: BaseActivity
): Runnable {
    override fun run() {
        // An item that is not a ParameterizedMessage throws ClassCastException and nothing is
        // shown.
        val result = item as ParameterizedMessage
        onScreenInformation.infoIndefinite(
            baseActivity.decorView,
            result.message
        )
    }
}
