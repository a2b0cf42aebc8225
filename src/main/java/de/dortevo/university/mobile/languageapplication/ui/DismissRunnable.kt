/*
 * When run, dismisses the OnScreenInformation; the item is cast to Boolean beforehand, so any
 * other type throws.
 */
package de.dortevo.university.mobile.languageapplication.ui

import de.dortevo.university.mobile.languageapplication.ui.notification.OnScreenInformation

class DismissRunnable(private val item: Any,private val onScreenInformation: OnScreenInformation) : Runnable {
    override fun run() {
        val dismiss: Boolean = item as Boolean
        onScreenInformation.dismiss()
    }

}
