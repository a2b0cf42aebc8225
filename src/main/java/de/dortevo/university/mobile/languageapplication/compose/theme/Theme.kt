/*
 * Builds the app's two Material 3 colour schemes and wraps content in MaterialTheme with one of
 * them. Both public theme functions pass their scheme to one private overload, which also applies
 * the shared Shapes. The blue scheme copies the light one and changes only background,
 * onBackground and surface, so every other colour role stays in step with it.
 */
package de.dortevo.university.mobile.languageapplication.compose.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

private val DortevoColorScheme = lightColorScheme(
    primary = akPrimaryColor,
    onPrimary = akPrimaryFontColor,
    secondary = akSecondaryColor,
    onSecondary = akFontColor,
    background = akWhite,
    onBackground = akFontColor,
    surface = akWhite,
    onSurface = akFontColor,
    error = akErrorRed,
    onError = akWhite
)

/**
 * The same colours on the app's blue background (used by the personal coach).
 */
private val DortevoBlueColorScheme = DortevoColorScheme.copy(
    background = akPrimaryColor,
    onBackground = akPrimaryFontColor,
    surface = akLightenBlueColorTransparent
)

@Composable
fun DortevoTheme(content: @Composable () -> Unit) = DortevoTheme(DortevoColorScheme, content)

@Composable
fun DortevoBlueTheme(content: @Composable () -> Unit) = DortevoTheme(DortevoBlueColorScheme, content)

@Composable
private fun DortevoTheme(colorScheme: ColorScheme, content: @Composable () -> Unit) {
    // No typography is passed, so MaterialTheme keeps its default; screens apply the styles from
    // Type.kt themselves.
    MaterialTheme(
        colorScheme = colorScheme,
        shapes = Shapes,
        content = content
    )
}
