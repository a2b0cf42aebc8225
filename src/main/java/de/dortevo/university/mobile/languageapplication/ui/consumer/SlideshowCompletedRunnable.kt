/*
 * Stores the Boolean item as the wrapper's lesson-completed flag. Only then does it notify the
 * view model and show the bottom close control.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer

class SlideshowCompletedRunnable(private val item: Any, private val wrapper: ConsumerKitWrapperActivity):
    Runnable {
    override fun run() {
        item as Boolean
        wrapper.isLessonCompleted = item
        wrapper.viewModel.onUserLessonCompletedSuccess()
        wrapper.showBottomClose()
    }
}
