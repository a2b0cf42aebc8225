package de.dortevo.university.mobile.languageapplication.ui.consumer.feedback

// emitted events from viewmodel
sealed interface FeedbackUIAction {
    /**
     * Emitted after the hide delay, once the state is already Dismissed.
     */
    data object DismissedFeedback : FeedbackUIAction
}
