package de.dortevo.university.mobile.languageapplication.ui.personalcoach.models

/** Represents a state of bottom sheet showing corrected message part and feedback. */
sealed interface BottomSheetFeedbackState {

    /** Default bottom sheet state not showing any content. */
    data object Dismissed : BottomSheetFeedbackState

    /**
     * Bottom sheet is expanded loading full correction and feedback of a message.
     * Should show progress indicator without feedback content.
     */
    data object ExpandedLoading : BottomSheetFeedbackState

    /**
     * Bottom sheet is fully expanded showing items: feedback explanation and example with
     * corrected wrong part or original user message part if there're no any corrections.
     *
     * @property feedback info of the current state
     */
    data class ExpandedLoaded(val feedback: ChatMessage.Feedback.CorrectionFull) :
        BottomSheetFeedbackState
}
