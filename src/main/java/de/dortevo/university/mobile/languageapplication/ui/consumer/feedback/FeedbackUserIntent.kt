/*
 * Lists the user actions the feedback screen can send: choosing a feedback type, picking a reason,
 * editing text, going back and submitting.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer.feedback

sealed interface FeedbackUserIntent {

    data class OnFeedbackSelected(val feedbackType: FeedbackType): FeedbackUserIntent

    /**
     * Carries back one of the Selection items shown in the negative form.
     */
    data class OnNegativeFeedbackSelection(val selection: FeedbackUIState.Selection): FeedbackUserIntent

    data class OnNegativeFeedbackTextChanged(val feedback: String): FeedbackUserIntent
    data object OnNegativeFeedbackBackAction: FeedbackUserIntent
    data object OnNegativeFeedbackSubmitAction: FeedbackUserIntent
}
