/*
 * Wraps Material 3's OutlinedButton with the theme's small shape and a label in the primary
 * colour.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.composables.buttons

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A secondary action beside a SolidButton: outlined, in the theme's primary colour.
 */
@Composable
fun OutlinedButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    enabled: Boolean = true
) {
    // Qualified because this function has the same name; an unqualified call would resolve to this
    // function, which takes no shape or content.
    androidx.compose.material3.OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = MaterialTheme.shapes.small
    ) {
        // The explicit colour overrides the button's content colour, in the disabled state as
        // well.
        Text(text = text, color = MaterialTheme.colorScheme.primary)
    }
}
