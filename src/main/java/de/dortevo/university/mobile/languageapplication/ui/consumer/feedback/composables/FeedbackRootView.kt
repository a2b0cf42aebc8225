/*
 * Shows a feedback panel that animates in and out and switches between a choice view and a
 * negative-feedback form, based on a FeedbackUIState the caller supplies. Visibility comes
 * straight from the incoming state. A second remembered state lags behind only on dismissal, so
 * the old content stays drawn while the panel slides away. User choices are not handled here; they
 * go back out through onUserAction. Two previews run a small state loop, one of them under
 * right-to-left layout.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer.feedback.composables

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.EaseIn
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import de.dortevo.university.mobile.languageapplication.ui.consumer.feedback.FeedbackType
import de.dortevo.university.mobile.languageapplication.ui.consumer.feedback.FeedbackUIState
import de.dortevo.university.mobile.languageapplication.ui.consumer.feedback.FeedbackUIState.Dismissed
import de.dortevo.university.mobile.languageapplication.ui.consumer.feedback.FeedbackUIState.FeedbackPositiveSelected
import de.dortevo.university.mobile.languageapplication.ui.consumer.feedback.FeedbackUIState.FeedbackSelection
import de.dortevo.university.mobile.languageapplication.ui.consumer.feedback.FeedbackUIState.NegativeFeedbackInput
import de.dortevo.university.mobile.languageapplication.ui.consumer.feedback.FeedbackUserIntent

import kotlinx.coroutines.delay

/**
 * The caller owns all state. animationDuration, in milliseconds, sets both the transition tweens
 * and how long dismissal is held back. flip reverses the side the panel slides in from.
 */
@Composable
fun FeedbackRootView(
    modifier: Modifier,
    animationDuration: Int,
    flip: Boolean,
    state: FeedbackUIState,
    textInput: String,
    feedbackSelection: FeedbackUIState.Selection?,
    onUserAction: (FeedbackUserIntent) -> Unit,
) {
    // Starts as Dismissed. It takes each shown state at once but takes Dismissed only after the
    // exit delay.
    var latestState: FeedbackUIState by remember { mutableStateOf(Dismissed) }
    // Keyed on state, so it is false exactly when the current state is Dismissed.
    val visible by remember(state) {
        derivedStateOf {
            state !is Dismissed
        }
    }

    // Keep the last visible content around until the exit animation has finished
    LaunchedEffect(state) {
        // Shown states are copied at once, so the content and the enter animation change together.
        if (state !is Dismissed) latestState = state
        else {
            // Waits one animation length before clearing the content. If state changes during the
            // wait, LaunchedEffect cancels this coroutine, so a stale Dismissed is not written.
            delay(animationDuration.toLong())
            latestState = state
        }
    }

    // Read on each composition, so a change in layout direction also changes the slide direction.
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val enterTransition = fadeIn(
        tween(durationMillis = animationDuration, easing = LinearEasing)
    ) +
            slideInHorizontally(tween(animationDuration, easing = EaseIn)) { fullWidth ->
                val offsetX = when {
                    // Example: fullWidth 300 with flip true gives -300, so the panel enters from
                    // the left. Under RTL this becomes +300 and it enters from the right.
                    flip -> -fullWidth
                    else -> fullWidth
                }
                if (isRtl) -offsetX else offsetX
            }

    // Fades out while moving down twice its own height. For example, a height of 80 px ends 160 px
    // below its place.
    val exitTransition = fadeOut(
        tween(durationMillis = animationDuration, easing = LinearEasing)
    ) + slideOutVertically(tween(durationMillis = animationDuration, easing = EaseOut)) { executionFullHeight ->
        0 + executionFullHeight * 2
    }

    // Shows or hides the whole panel. While it is visible, the AnimatedContent below animates
    // between content states.
    AnimatedVisibility(
        modifier = modifier,
        visible = visible,
        enter = enterTransition,
        exit = exitTransition,
    ) {
        // Keyed on latestState rather than state, so during the exit animation the last visible
        // content is still composed.
        AnimatedContent(latestState) { state ->
            when (state) {
                is FeedbackPositiveSelected, is FeedbackSelection -> {
                    // Both selection states use one view. The flag tells it whether the positive
                    // choice is already made.
                    FeedbackSelectionView(
                        modifier = Modifier.padding(16.dp),
                        isPositiveSelected = state is FeedbackPositiveSelected,
                        onSelection = onUserAction
                    )
                }

                is NegativeFeedbackInput -> {
                    // Input text and the chosen option come from the caller's parameters. Only the
                    // list of options comes from the state.
                    FeedbackNegativeInputView(
                        modifier = Modifier.padding(16.dp),
                        input = textInput,
                        selection = feedbackSelection,
                        selections = state.selectionsList,
                        onUserAction = onUserAction
                    )
                }

                // Reached only after the exit delay, when the panel is already hidden.
                Dismissed -> {
                    Spacer(Modifier)
                }

                else -> {}
            }
        }
    }
}

/**
 * Starts dismissed and shows the choice view after one second. A positive choice switches to the
 * positive-selected state. Any other intent dismisses, which brings the choice back after a
 * second.
 */
@Composable
private fun ShowSelectionPreview() {
    val feedbackUIState: MutableState<FeedbackUIState> = remember {
        mutableStateOf(Dismissed)
    }

    // Keyed on the value, so the effect restarts on every state change and only acts when the
    // state is Dismissed.
    LaunchedEffect(feedbackUIState.value) {
        if (feedbackUIState.value == Dismissed) {
            delay(1_000)
            feedbackUIState.value = FeedbackSelection
        }
    }
    Box(
        modifier = Modifier.fillMaxSize(),
    ) {
        // flip is true, so the panel slides in from the left in left-to-right layout.
        FeedbackRootView(
            modifier = Modifier
                .defaultMinSize(220.dp, 40.dp)
                .align(alignment = Alignment.BottomStart),
            animationDuration = 1_000,
            flip = true,
            state = feedbackUIState.value,
            textInput = "",
            feedbackSelection = null,
            onUserAction = {
                val newState = when (it) {
                    is FeedbackUserIntent.OnFeedbackSelected -> {
                        when (it.feedbackType) {
                            FeedbackType.POSITIVE -> FeedbackUIState.FeedbackPositiveSelected
                            else -> Dismissed
                        }
                    }

                    else -> Dismissed
                }
                feedbackUIState.value = newState
            }
        )
    }
}

/**
 * Same loop as the previous preview, under right-to-left layout and with a taller minimum height.
 */
@Composable
private fun ShowSelectionPreviewRtl() {
    val feedbackUIState: MutableState<FeedbackUIState> = remember {
        mutableStateOf(Dismissed)
    }

    LaunchedEffect(feedbackUIState.value) {
        if (feedbackUIState.value == Dismissed) {
            delay(1_000)
            feedbackUIState.value = FeedbackSelection
        }
    }

    // Forces RTL so isRtl is true inside FeedbackRootView and the entry offset is mirrored.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Box(
            modifier = Modifier.fillMaxSize(),
        ) {
            FeedbackRootView(
                modifier = Modifier
                    .defaultMinSize(220.dp, 80.dp)
                    .align(alignment = Alignment.BottomStart),
                animationDuration = 1_000,
                flip = true,
                state = feedbackUIState.value,
                textInput = "",
                feedbackSelection = null,
                onUserAction = {
                    val newState = when (it) {
                        is FeedbackUserIntent.OnFeedbackSelected -> {
                            when (it.feedbackType) {
                                FeedbackType.POSITIVE -> FeedbackUIState.FeedbackPositiveSelected
                                else -> Dismissed
                            }
                        }

                        else -> Dismissed
                    }
                    feedbackUIState.value = newState
                }
            )
        }
    }
}
