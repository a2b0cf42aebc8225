/*
 * Returns the modifier untouched when not loading. Otherwise an infinite transition moves a float
 * from 0 to 1000 px every second, which slides a three-colour horizontal gradient. The element is
 * then sized and painted with that gradient.
 */
package de.dortevo.university.mobile.languageapplication.ui.common

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import de.dortevo.university.mobile.languageapplication.compose.theme.akGray50100
import de.dortevo.university.mobile.languageapplication.compose.theme.akLightGray

/**
 * While loading, the element becomes a grey placeholder of the given size with a moving light
 * band; otherwise the modifier is unchanged.
 */
@Composable
fun Modifier.shimmerEffect(
    isLoading: Boolean,
    width: Dp = Dp.Unspecified,
    height: Dp = Dp.Unspecified,
    fillMaxWidth: Boolean = false
): Modifier {
    // Returning before rememberInfiniteTransition means the transition exists only while loading;
    // toggling isLoading adds it to or removes it from the composition.
    if (!isLoading) return this

    val transition = rememberInfiniteTransition(label = "shimmer")
    // Runs 0 to 1000 over 1000 ms, then jumps back to 0, since infiniteRepeatable restarts by
    // default.
    val offset by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1000f,
        animationSpec = infiniteRepeatable(tween(1000)),
        label = "shimmer"
    )
    // The band is 300 px wide and ends at offset: at offset 500 it spans x = 200 to 500, and the
    // edge colour akLightGray is clamped on both sides.
    val brush = Brush.linearGradient(
        colors = listOf(akLightGray, akGray50100, akLightGray),
        start = Offset(offset - 300f, 0f),
        end = Offset(offset, 0f)
    )
    // With fillMaxWidth the width argument is ignored; the Dp.Unspecified defaults leave width or
    // height unconstrained.
    return this
        .then(if (fillMaxWidth) Modifier.fillMaxWidth() else Modifier.width(width))
        .height(height)
        .background(brush, RoundedCornerShape(4.dp))
}
