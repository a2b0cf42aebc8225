/*
 * Shows a sliding card that offers the next activity once the auto-progression state is Loaded,
 * and hides it again when the state changes to anything else. AutoProgressionWidgetView keeps its
 * own copy of the last Loaded state and draws from that copy, so the card keeps its content while
 * it animates out. NextActivityView draws the card: a countdown image and three lines of text, all
 * wired to the same next action. The preview toggles the state to show both transitions.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer.autoplay

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.EaseIn
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import de.dortevo.university.mobile.languageapplication.compose.theme.DortevoTheme
import de.dortevo.university.mobile.languageapplication.compose.theme.lightGray
import de.dortevo.university.mobile.languageapplication.compose.theme.neutralTextColor
import de.dortevo.university.mobile.languageapplication.ui.common.composables.ImageWithCountDownWidget
import de.dortevo.university.mobile.languageapplication.ui.common.composables.buttons.CloseFloatingButton

/**
 * Visibility follows the incoming data, but all content comes from lastLoadedData, so a move to a
 * non-Loaded state only starts the exit animation and leaves the shown text in place.
 */
@Composable
fun AutoProgressionWidgetView(
    modifier: Modifier = Modifier,
    data: AutoProgressionUIState,
    animationDuration: Int = 300,
    onNextAction: () -> Unit,
    onDismissAction: () -> Unit
) {
    // This approach helps to recreate the widget-data when refreshing UI state
    // It Prevents modifying the visible widget data until it disappears.
    var lastLoadedData by remember {
        // The type of this state is fixed by EmptyLoaded, and it is later passed where a Loaded is
        // required, so it always holds a Loaded value.
        mutableStateOf(AutoProgressionUIState.EmptyLoaded)
    }
    // Restarts on each new data value but copies only Loaded values; Dismissed or any other state
    // leaves the previous content untouched.
    LaunchedEffect(data) {
        if (data is AutoProgressionUIState.Loaded) {
            lastLoadedData = data
        }
    }

    // Picks the slide direction so the card enters from and leaves toward the end edge: positive
    // offsets in left-to-right layouts, negative ones in right-to-left layouts.
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl

    val stateIsLoaded = data is AutoProgressionUIState.Loaded

    // This approach ensures that the widget animates only when it appears and disappears.
    AnimatedVisibility(
        modifier = modifier,
        visible = stateIsLoaded,

        enter = fadeIn(tween(durationMillis = animationDuration, easing = LinearEasing)) + slideInHorizontally(
            animationSpec = tween(
                durationMillis = animationDuration,
                easing = EaseIn
            )
        ) { fullWidth -> if (isRtl) -fullWidth else fullWidth },

        exit = fadeOut(animationSpec = tween(durationMillis = animationDuration, easing = LinearEasing)) + slideOutHorizontally(
            animationSpec = tween(
                durationMillis = animationDuration,
                easing = EaseOut
            )
        ) { fullWidth -> if (isRtl) -(fullWidth * 2) else (fullWidth * 2) }
    ) {
        // The exit slide covers twice the card width, so a 400 px card ends 800 px away and is
        // fully off screen before it fades out. Absolute.Right keeps the items right-aligned
        // whatever the layout direction, and the row is capped at 550 dp.
        FlowRow(
            modifier = Modifier
                .widthIn(max = 550.dp)
                .padding(bottom = 16.dp),
            horizontalArrangement = Arrangement.Absolute.Right,
            verticalArrangement = Arrangement.aligned(Alignment.Top)
        ) {
            // derivedStateOf reads the snapshot-backed lastLoadedData, so the button re-evaluates
            // when a new Loaded value is copied in.
            val showCloseButton by remember {
                derivedStateOf { lastLoadedData.closeButtonVisible }
            }
            if (showCloseButton) {
                // Lifted by 4 dp so it sits slightly above the top edge of the card.
                CloseFloatingButton(
                    modifier = Modifier
                        .align(Alignment.Top)
                        .offset(y = -4.dp), onDismissAction
                )
            }
            // The pause flag and the content both come from the retained copy, so a countdown that
            // is fading out keeps its last paused state.
            NextActivityView(
                modifier = Modifier.padding(end = 16.dp),
                data = lastLoadedData,
                expandDuration = animationDuration,
                onClick = onNextAction,
                isPaused = lastLoadedData.isCountdownPaused
            )
        }
    }
}

/**
 * Tapping the card and the end of the countdown both call the same onClick. The card therefore
 * advances either when the user taps it or when the time runs out.
 */
@Composable
internal fun NextActivityView(
    modifier: Modifier,
    data: AutoProgressionUIState.Loaded,
    expandDuration: Int,
    onClick: () -> Unit,
    isPaused: Boolean
) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.lightGray),
    ) {
        // Fixed at 110 dp so cards with different text lengths have the same height.
        Row(
            modifier = Modifier
                .height(110.dp)
                .padding(end = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null imageUri becomes an empty string. The countdown gets its seconds from the
            // state and its duration from the expand duration, which is 300 ms by default.
            ImageWithCountDownWidget(
                modifier = Modifier,
                imageUrl = data.imageUri ?: "",
                doCountDownWithSeconds = data.expirationTimeSeconds,
                totalDurationMs = expandDuration.toLong(),
                onCountDownFinish = onClick,
                isPaused = isPaused,
            )
            // The minimum width of 300 dp, plus the image and 10 dp spacing, can reach the 550 dp
            // cap of the outer FlowRow.
            Column(
                modifier = Modifier
                    .widthIn(min = 300.dp)
                    .padding(vertical = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = data.title,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    text = data.chapter,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall.copy(color = MaterialTheme.colorScheme.primary)
                )
                Text(
                    text = data.keywords,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall.copy(color = MaterialTheme.colorScheme.neutralTextColor)
                )
                // Takes the leftover vertical space inside the 110 dp row, so the text lines stay
                // packed at the top.
                Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * Starts Dismissed, so the first button tap slides the card in and the second slides it out.
 */
@Preview
@Composable
private fun AutoProgWidgetPreview() {
    var uiState: AutoProgressionUIState by remember {
        mutableStateOf(
            AutoProgressionUIState.Dismissed
        )
    }
    DortevoTheme {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            Button(
                onClick = {
                    if (uiState is AutoProgressionUIState.Dismissed) {
                        // The close button is hidden here, so the card can only be dismissed with
                        // the toggle button.
                        uiState = AutoProgressionUIState.Loaded(
                            "Title", "Chapter", "Keywords",
                            "https://t2.gstatic.com/faviconV2?client=SOCIAL&type=FAVICON&fallback_opts=TYPE,SIZE,URL&url=https://languages.example/&size=16",
                            closeButtonVisible = false,
                        )
                    } else {
                        uiState = AutoProgressionUIState.Dismissed
                    }
                },
                content = {
                    Text(text = "Click me")
                },
                modifier = Modifier.align(Alignment.Center)
            )
            // onDismissAction sets the state to Dismissed, which starts the exit animation.
            // onNextAction does nothing, so an expired countdown leaves the card on screen.
            AutoProgressionWidgetView(
                modifier = Modifier.align(Alignment.BottomEnd),
                data = uiState,
                onNextAction = {},
                onDismissAction = { uiState = AutoProgressionUIState.Dismissed }
            )
        }
    }
}
