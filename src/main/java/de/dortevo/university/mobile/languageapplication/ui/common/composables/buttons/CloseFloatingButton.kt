/*
 * Draws a small, flat close button: a clickable Surface with the theme's small shape and a 1dp
 * light gray border, holding the close icon. Position and size come only from the caller's
 * modifier, since the function adds none of its own.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.composables.buttons

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.compose.theme.lightGray

@Composable
fun CloseFloatingButton(modifier: Modifier, onClick: () -> Unit) {
    // Zero tonal and shadow elevation keep the surface flat, so the border alone marks its edge.
    Surface(
        modifier = modifier,
        onClick = onClick,
        shape = MaterialTheme.shapes.small,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.lightGray),
    ) {
        // Color.Unspecified keeps the drawable's own colours instead of tinting it with the
        // surface's content colour.
        Icon(
            tint = Color.Unspecified,
            painter = painterResource(id = R.drawable.ic_close),
            contentDescription = "close",
        )
    }
}
