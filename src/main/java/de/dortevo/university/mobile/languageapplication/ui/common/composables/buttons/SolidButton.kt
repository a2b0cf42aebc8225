/*
 * Wraps Material 3's Button with the theme's small shape and primary container colour, passing
 * click, modifier and enabled straight through.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.composables.buttons

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The main action of a form: a filled button in the theme's primary colour.
 */
@Composable
fun SolidButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    enabled: Boolean = true
) {
    // containerColor replaces only the enabled background; the disabled colours stay at the
    // Material defaults.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = MaterialTheme.shapes.small,
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
    ) {
        // No colour is given, so the label takes the button's content colour, which follows the
        // enabled state.
        Text(text = text)
    }
}
