/*
 * Draws a search icon as a circular touch target and previews it inside the app theme. The
 * caller's modifier is chained after the clip and click handling, so any padding it adds lies
 * inside the clickable circle and widens the ripple around the glyph.
 */
@file:JvmName("ComposeUtilsKt")

package de.dortevo.university.mobile.languageapplication.ui.common.composables.helpers

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.clickable
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.dortevo.university.mobile.languageapplication.compose.theme.DortevoTheme

@Composable
@Preview
private fun CheckRippleEffects(){
    DortevoTheme {
        // With 12 dp padding the circle extends well past the icon, which makes the ripple easy to
        // check; the empty lambda still enables clicks.
        RoundedIconButton(icon = Icons.Default.Search, iconModifier = Modifier.padding(12.dp)) { }
    }
}

/**
 * An icon in a round touch area: the press ripple is clipped to the circle, iconModifier sets the
 * icon's padding and size.
 */
@Composable
fun RoundedIconButton(icon: ImageVector, iconModifier: Modifier = Modifier, onClick: () -> Unit) {
    // Clipping before clickable bounds the press ripple to the circle; reversed, it would draw
    // rectangular.
    Icon(
        imageVector = icon,
        contentDescription = null,
        modifier = Modifier
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .then(iconModifier)
    )
}
