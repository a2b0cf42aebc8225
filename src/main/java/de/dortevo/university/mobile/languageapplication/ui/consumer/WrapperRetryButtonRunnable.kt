/*
 * Shows the retry button when the Boolean item is true. When it is false, the button is set to
 * GONE, which also frees its layout space.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer

import android.view.View

class WrapperRetryButtonRunnable(private val item: Any, private val wrapper: ConsumerKitWrapperActivity): Runnable {
    override fun run() {
        wrapper.ui.retryButton.visibility = if(item as Boolean) View.VISIBLE else View.GONE
    }
}
