/*
 * Shows a remote image clipped to a circle under a circular progress ring and counts whole seconds
 * down in Compose state. A LaunchedEffect keyed on the count and the pause flag waits one second
 * and decrements. The decrement changes its key and relaunches it, so the countdown advances by
 * recomposition rather than by a loop inside one coroutine. The ring's target is the remaining
 * fraction, animated to smooth each step.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.composables

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImage
import coil3.compose.SubcomposeAsyncImageContent

import de.dortevo.university.mobile.languageapplication.R

import kotlinx.coroutines.delay

/**
 * A round image inside a ring that empties over doCountDownWithSeconds seconds; then
 * onCountDownFinish runs once. While isPaused the count stands still. Each step of the ring is
 * animated over totalDurationMs.
 */
@Composable
fun ImageWithCountDownWidget(
    modifier: Modifier = Modifier,
    imageUrl: String,
    doCountDownWithSeconds: Int,
    totalDurationMs: Long,
    onCountDownFinish: () -> Unit,
    isPaused: Boolean = false,
) {
    // Keyed on doCountDownWithSeconds, so a new duration restarts the count, while changes to
    // other parameters keep it.
    var secondsLeft by remember(doCountDownWithSeconds) { mutableIntStateOf(doCountDownWithSeconds) }

    // Pausing cancels the pending delay; resuming relaunches and waits a full second again, so the
    // partial second already waited is lost.
    LaunchedEffect(secondsLeft, isPaused) {
        if (isPaused) return@LaunchedEffect
        // A starting value of zero or less calls onCountDownFinish at once. The effect also
        // reaches this branch again if isPaused changes while the count is zero.
        if (secondsLeft <= 0) {
            onCountDownFinish()
            return@LaunchedEffect
        }
        // delay is cancellable, so leaving composition or changing a key during the wait skips the
        // decrement.
        delay(1000)
        secondsLeft -= 1
    }

    // For 10 seconds with 4 left the target is 0.4; a non-positive duration gives 0 instead of
    // dividing by zero. totalDurationMs sets each step's animation length, not the whole
    // countdown.
    val progress by animateFloatAsState(
        targetValue = if (doCountDownWithSeconds > 0) secondsLeft / doCountDownWithSeconds.toFloat() else 0f,
        animationSpec = tween(totalDurationMs.toInt()),
        label = "countDown"
    )

    // The image is inset 10 dp inside the 90 dp box, so the ring filling the box surrounds it.
    Box(modifier = modifier.size(90.dp), contentAlignment = Alignment.Center) {
        SubcomposeAsyncImage(
            model = imageUrl,
            contentDescription = null,
            modifier = Modifier.padding(10.dp).fillMaxSize().clip(CircleShape)
        ) {
            // Every state but Success, including loading and error, shows the placeholder icon.
            when (painter.state.collectAsState().value) {
                is AsyncImagePainter.State.Success -> {
                    SubcomposeAsyncImageContent()
                }

                else -> {
                    // Color.Unspecified keeps the drawable's own colours; the icon is decorative.
                    Icon(
                        painter = painterResource(R.drawable.ic_image_loading_placeholder),
                        contentDescription = null,
                        tint = Color.Unspecified
                    )
                }
            }
        }
        // The lambda form reads progress when drawing, so animation frames redraw the ring without
        // recomposing this function.
        CircularProgressIndicator(
            progress = { progress },
            modifier = Modifier.fillMaxSize()
        )
    }
}
