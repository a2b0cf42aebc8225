/*
 * Wraps a screen in a Scaffold that adds system-bar padding, optional top and bottom bars, a
 * dimming loading overlay that blocks taps, and two snackbar hosts. A non-null message is sent by
 * its alignment either to the host at the top of the content box or to the Scaffold's bottom host.
 * When that snackbar ends, its onAction or onDismiss callback runs. Content is inset by the
 * Scaffold padding, the caller's contentPadding, the keyboard and the horizontal display cutout.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.composables

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import de.dortevo.university.mobile.languageapplication.compose.theme.DortevoTheme
import de.dortevo.university.mobile.languageapplication.ui.common.composables.snackbar.SnackbarMessage

@Composable
fun MainContentHolder(
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    message: SnackbarMessage? = null,
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp),
    topBar: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    content: @Composable BoxScope.() -> Unit
) {
    // Each position has its own remembered host, so the top and bottom snackbars queue apart and
    // survive recomposition.
    val topSnackbarHostState = remember { SnackbarHostState() }
    val bottomSnackbarHostState = remember { SnackbarHostState() }

    // The effect restarts only when message changes by equals. A new message cancels the pending
    // showSnackbar, so the earlier message's callbacks never run. Passing an equal message again
    // shows nothing.
    LaunchedEffect(message) {
        // A null message ends the effect without touching either host.
        message ?: return@LaunchedEffect

        // Any alignment other than TOP falls through to the bottom host.
        val snackBarHostState =
            if (message.alignment == SnackbarMessage.Alignment.TOP) {
                topSnackbarHostState
            } else {
                bottomSnackbarHostState
            }

        // showSnackbar suspends until the snackbar is dismissed or its action is pressed. The
        // result picks the optional callback to invoke.
        when (snackBarHostState.showSnackbar(message)) {
            SnackbarResult.ActionPerformed -> {
                message.onAction?.invoke()
            }

            SnackbarResult.Dismissed -> {
                message.onDismiss?.invoke()
            }
        }
    }

    // systemBarsPadding comes before the caller's modifier, so the caller's modifiers apply inside
    // the system-bar insets. The bottom snackbar host is lifted 45dp above the bottom bar area.
    Scaffold(
        modifier = Modifier.systemBarsPadding().then(modifier),
        topBar = topBar,
        bottomBar = bottomBar,
        snackbarHost = {
            SnackbarHost(
                modifier = Modifier.padding(bottom = 45.dp),
                hostState = bottomSnackbarHostState
            )
        }
    ) {
        // Consuming the Scaffold padding as window insets stops imePadding below from adding space
        // that the bars already cover.
        Box(
            modifier =
                Modifier
                    .padding(it)
                    .consumeWindowInsets(it)
                    .fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // Loading overlay drawn above the content
            AnimatedVisibility(
                modifier = Modifier
                    .align(
                        alignment = Alignment.TopStart,
                    )
                    .zIndex(30f),
                visible = isLoading,
                enter = fadeIn() + slideInVertically(),
                exit = fadeOut() + slideOutVertically(),
            ) {
                // The full-size scrim has a no-op click handler with no indication, so it absorbs
                // taps while loading. Its zIndex of 30 draws it above the content and the top
                // snackbar host, even though those are declared later.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .zIndex(30f)
                        .background(color = Color.Black.copy(alpha = 0.3f))
                        .clickable(
                            indication = null,
                            interactionSource = remember { MutableInteractionSource() },
                            onClick = {}
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }

            // Only the start and end cutout insets are kept, resolved for the layout direction.
            // For example, in right-to-left layout a left cutout becomes end padding, and top or
            // bottom cutouts add nothing here.
            val layoutDirection = LocalLayoutDirection.current
            val displayCutout = WindowInsets.displayCutout.asPaddingValues()
            val insetsPadding = PaddingValues(
                start = displayCutout.calculateStartPadding(layoutDirection),
                end = displayCutout.calculateEndPadding(layoutDirection)
            )

            // The paddings stack in this order: contentPadding (16dp on each side by default),
            // then the keyboard inset, then the cutout inset.
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(
                            contentPadding
                        )
                        .imePadding()
                        .padding(
                            insetsPadding
                        ),
                contentAlignment = Alignment.TopStart,
                content = content
            )

            // This host is declared after the content so top snackbars draw over it, centred at
            // the top of the Scaffold's inner area.
            SnackbarHost(
                modifier = Modifier
                    .align(Alignment.TopCenter),
                hostState = topSnackbarHostState
            )
        }
    }
}

/**
 * Preview of the idle holder with green content filling the padded area.
 */
@Preview(showSystemUi = true)
@Composable
private fun MainContentHolderPreview() {
    DortevoTheme {
        MainContentHolder {
            Box(
                modifier = Modifier.fillMaxSize().background(color = Color.Green)
            )
        }
    }
}

/**
 * Same preview with the loading overlay visible over the content.
 */
@Preview(showSystemUi = true)
@Composable
private fun MainContentHolderLoadingPreview() {
    DortevoTheme {
        MainContentHolder(
            isLoading = true,
        ) {
            Box(
                modifier = Modifier.fillMaxSize().background(color = Color.Green)
            )
        }
    }
}
