/*
 * Unpacks a FeedbackPublishData item into user id, content unit id and test flag, and opens the
 * wrapper's feedback fragment with them.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer

import de.dortevo.university.mobile.languageapplication.ui.consumer.feedback.FeedbackPublishData

class WrapperFeedbackRunnable(private val item: Any, private val wrapper: ConsumerKitWrapperActivity): Runnable {
    override fun run() {
        (item as FeedbackPublishData).run {
            wrapper.showFeedbackFragment(this.userId,this.contentUnitId, this.isTest)
        }
    }
}
