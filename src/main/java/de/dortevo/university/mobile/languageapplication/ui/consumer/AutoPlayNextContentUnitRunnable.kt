/*
 * Runs on the UI thread: casts the item to ContentUnit and asks the wrapper to show its auto-play
 * view. Any other item type throws.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer

import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit

class AutoPlayNextContentUnitRunnable(private val item: Any, private val wrapper: ConsumerKitWrapperActivity):
    Runnable {
    override fun run() {
        wrapper.showAutoPlayView(item as ContentUnit)
    }
}
