package de.dortevo.university.mobile.languageapplication.ui.consumer.feedback

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.dortevo.university.mobile.languageapplication.ui.consumer.feedback.composables.FeedbackRootView

/**
 * Screen-level host of the feedback prompt: places [FeedbackRootView] in the bottom start corner
 * (when [showAlignedToStart]) or the bottom end corner and forwards every user intent to
 * [onFeedbackIntent]. The prompt closes itself through the view model (state Dismissed, then the
 * DismissedFeedback action); [onCloseAction] is kept for hosts that show the prompt on the back
 * stack and is not called by the prompt itself.
 */
@Composable
fun FeedbackRoot(
    showAlignedToStart: Boolean,
    onCloseAction: () -> Unit,
    currentState: FeedbackUIState,
    userInput: String,
    feedbackSelection: FeedbackUIState.Selection?,
    onFeedbackIntent: (FeedbackUserIntent) -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        FeedbackRootView(
            modifier = Modifier
                .widthIn(max = 480.dp)
                .align(if (showAlignedToStart) Alignment.BottomStart else Alignment.BottomEnd),
            animationDuration = FEEDBACK_ANIMATION_DURATION_MS,
            flip = showAlignedToStart,
            state = currentState,
            textInput = userInput,
            feedbackSelection = feedbackSelection,
            onUserAction = onFeedbackIntent,
        )
    }
}

/** Enter/exit duration of the prompt, in milliseconds. */
const val FEEDBACK_ANIMATION_DURATION_MS = 300
