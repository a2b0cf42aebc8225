/*
 * Shows a typing indicator of three dots that fade between half and full opacity in a staggered
 * wave and can also pulse in size. One shared infinite transition drives three animated floats
 * that differ only by start delay. Each float sets one dot's alpha, and optionally its scale,
 * inside a padded row with rounded corners. A themed preview renders the default look.
 */
package de.dortevo.university.mobile.languageapplication.ui.personalcoach.composables

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import de.dortevo.university.mobile.languageapplication.compose.theme.DortevoTheme
import de.dortevo.university.mobile.languageapplication.compose.theme.chatBubbleCornerRadius
import de.dortevo.university.mobile.languageapplication.compose.theme.getDisabledContentColor

/**
 * All parameters have defaults. The default transparent background hides the rounded shape, so
 * only the dots show.
 */
@Composable
fun ChatDotLoadingIndicator(
    dotSize: Dp = 10.dp,
    spacing: Dp = 8.dp,
    durationMillis: Int = 550,
    backgroundColor: Color = Color.Transparent,
    cornerRadius: Dp = chatBubbleCornerRadius,
    scaleDots: Boolean = false,
) {
    // generate an infinity transition for a float that goes from 0.5 to 1.0 and back to 0.5;
    // the 3 animated values share 1 transition and differ only in their start offset
    val infiniteTransition = rememberInfiniteTransition(label = "chatLoadAnimation")
    // The delays of 0, 200 and 400 ms do not scale with durationMillis. With the default 550 ms,
    // the dots reach full opacity at 550, 750 and 950 ms and fall back to 0.5 at 1100, 1300 and
    // 1500 ms. The label list is indexed by position, so every added offset needs a matching
    // label.
    val alphaTransitions =
        listOf(0, 200, 400).mapIndexed { index, startOffset ->
            infiniteTransition.animateFloat(
                initialValue = 0.5f,
                targetValue = 1f,
                animationSpec =
                    infiniteRepeatable(
                        animation =
                            tween(
                                durationMillis = durationMillis,
                                easing = LinearEasing,
                            ),
                        repeatMode = RepeatMode.Reverse,
                        initialStartOffset = StartOffset(startOffset),
                    ),
                label = listOf("1st", "2nd", "3rd")[index],
            )
        }

    // Clip comes before background so the colour is cut to the rounded corners. The 16 dp padding
    // sits inside that coloured area.
    Row(
        modifier =
            Modifier
                .clip(
                    shape = RoundedCornerShape(cornerRadius),
                ).background(backgroundColor)
                .padding(16.dp)
                .wrapContentSize(),
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One Box is drawn for each animated value, in offset order, so the wave runs left to
        // right.
        alphaTransitions.forEach {
            Box(
                modifier =
                    Modifier
                        .size(dotSize)
                        .graphicsLayer {
                            // The animated value is read inside the graphicsLayer block, so each
                            // frame updates the layer rather than the layout.
                            alpha = it.value
                            // Scaling happens at draw time, so each dot keeps its dotSize
                            // footprint and the spacing never shifts.
                            if (scaleDots) {
                                scaleX = it.value
                                scaleY = it.value
                            }
                        }.background(getDisabledContentColor(MaterialTheme.colorScheme), shape = MaterialTheme.shapes.small),
            )
        }
    }
}

@Preview
@Composable
private fun LoaderPreview() {
    // The indicator needs the theme to supply the colour scheme and shapes used for the dots.
    DortevoTheme {
        ChatDotLoadingIndicator()
    }
}
