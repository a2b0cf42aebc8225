/*
 * Dismisses the given OnScreenInformation when run, once the item has been cast to Boolean; true
 * and false act the same.
 */
package de.dortevo.university.mobile.languageapplication.ui

import de.dortevo.university.mobile.languageapplication.ui.notification.OnScreenInformation

class DismissInformationRunnable(private val item: Any, private val onScreenInformation: OnScreenInformation): Runnable {
    override fun run() {
        val dismiss = item as Boolean
        onScreenInformation.dismiss()
    }
}
