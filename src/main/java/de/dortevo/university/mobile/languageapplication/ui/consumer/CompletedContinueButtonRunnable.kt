/*
 * Replaces the back button with the continue button in the wrapper's UI.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer

import android.view.View

class CompletedContinueButtonRunnable(private val item: Any, private val wrapper: ConsumerKitWrapperActivity): Runnable {
    override fun run() {
        // The cast only checks that the item is a Boolean and ignores its value, so false also
        // shows the continue button.
        item as Boolean
        wrapper.ui.backButton.visibility = View.GONE
        wrapper.ui.continueButton.visibility = View.VISIBLE
    }
}
