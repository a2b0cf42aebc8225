/*
 * Models the screens of a feedback flow as one sealed set of states: the first choice, a
 * negative-feedback form, a positive outcome and a dismissal. Only the negative form carries data,
 * a list of Selection reasons that the companion builds from the FeedbackNegativeSelections enum,
 * pairing each entry with a string and an icon resource.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer.feedback

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import de.dortevo.university.mobile.languageapplication.R

sealed interface FeedbackUIState {

    data object FeedbackSelection: FeedbackUIState

    /**
     * Selection is not itself a FeedbackUIState. Its id is the enum ordinal, so reordering the
     * enum entries changes the ids.
     */
    data class Selection(
        val id: Int,
        @param:StringRes val label: Int,
        @param:DrawableRes val icon: Int,
    )

    data class NegativeFeedbackInput(
        val selectionsList: List<Selection> = defaultSelections,
    ): FeedbackUIState

    data object FeedbackPositiveSelected: FeedbackUIState
    data object Dismissed: FeedbackUIState

    companion object {
        /**
         * The getter builds a new list on each access. The when is exhaustive, so a new enum entry
         * will not compile until it is mapped here.
         */
        val defaultSelections: List<Selection> get() =
            FeedbackNegativeSelections.entries.map { selections ->
                when(selections) {
                    FeedbackNegativeSelections.TOO_EASY ->
                        Selection(
                            id = selections.ordinal,
                            label = R.string.feedback_too_easy,
                            icon = R.drawable.ic_feedback_too_easy,
                        )
                    FeedbackNegativeSelections.TOO_HARD ->
                        Selection(
                            id = selections.ordinal,
                            label = R.string.feedback_too_hard,
                            icon = R.drawable.ic_feedback_too_hard,
                        )
                    FeedbackNegativeSelections.TOO_LONG ->
                        Selection(
                            id = selections.ordinal,
                            label = R.string.feedback_too_long,
                            icon = R.drawable.ic_feedback_too_long,
                        )
                }
            }
    }
}
