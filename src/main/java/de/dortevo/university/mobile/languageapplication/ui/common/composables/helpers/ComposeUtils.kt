package de.dortevo.university.mobile.languageapplication.ui.common.composables.helpers

import android.content.res.Configuration
import android.view.ViewTreeObserver
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * A singleton object containing utility functions for working with Compose.
 */
object ComposeUtils {
    /**
     * Applies a clickable modifier to this [Modifier] without a ripple effect.
     *
     * @param source The [MutableInteractionSource] to use for this clickable modifier.
     * @param enabled Whether this clickable modifier is enabled.
     * @param onClick The callback to invoke when this element is clicked.
     * @return A new [Modifier] with the clickable modifier applied.
     */
    @Composable
    fun Modifier.noRippleClickable(
        source: MutableInteractionSource = remember { MutableInteractionSource() },
        enabled: Boolean = true,
        onClick: () -> Unit
    ): Modifier {
        // A null indication removes the ripple but clicks still work. The default source is
        // remembered per call site, so it survives recomposition.
        return then(Modifier.clickable(
            interactionSource = source,
            indication = null,
            enabled = enabled,
            onClick = onClick
        ))
    }

    /**
     * Applies a rounded clickable modifier to this [Modifier].
     *
     * @param cornerRadius The corner radius of the rounded clickable modifier.
     * @param values The padding values to apply to this clickable modifier.
     * @param onClick The callback to invoke when this element is clicked.
     * @return A new [Modifier] with the rounded clickable modifier applied.
     */
    @Composable
    fun Modifier.roundedClickable(
        cornerRadius: Dp = 12.dp,
        values: PaddingValues = PaddingValues(horizontal = 6.dp, vertical = 6.dp),
        onClick: () -> Unit
    ): Modifier {
        // Clipping before clickable keeps the press feedback inside the rounded shape. Padding
        // after clickable makes the padded area part of the touch target, with content inset by
        // values.
        return then(Modifier
            .clip(RoundedCornerShape(cornerRadius))
            .clickable(onClick = onClick)
            .padding(values))
    }

    /**
     * Applies this modifier to the [Modifier] if the given [condition] is `true`.
     *
     * @param condition The condition to check.
     * @param modifier The [Modifier] to apply.
     * @return A new [Modifier] with this modifier applied if the condition is `true`;
     * otherwise, the same [Modifier].
     */
    fun Modifier.applyIf(condition: Boolean, modifier: Modifier): Modifier {
        // Returning this unchanged when false keeps a modifier chain intact without an empty
        // element.
        return if (condition) then(modifier) else this
    }

    /**
     * Applies the display cutout insets as padding when in landscape mode.
     *
     * @return A [Modifier] with insets applied if in landscape mode, or the same [Modifier] otherwise.
     */
    @Composable
    fun Modifier.applyLandscapeInsets(): Modifier {
        // Reading LocalConfiguration makes this recompose on rotation, so the cutout padding is
        // added or dropped with orientation.
        return applyIf(
            LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE,
            Modifier.padding(WindowInsets.displayCutout.asPaddingValues())
        )
    }

    /**
     * Remembers whether the IME is visible, updated on every global layout of the current view.
     */
    @Composable
    fun rememberImeState(): State<Boolean> {
        // Reports false until the first global layout runs the listener.
        val imeState = remember {
            mutableStateOf(false)
        }

        val view = LocalView.current
        // Keyed on view, so the listener is moved if the hosting view changes. It is removed on
        // dispose so it does not outlive the composition.
        DisposableEffect(view) {
            val listener = ViewTreeObserver.OnGlobalLayoutListener {
                val rootInsets = ViewCompat.getRootWindowInsets(view)
                // When the view has no root insets, the state is set to false.
                imeState.value = rootInsets?.isVisible(WindowInsetsCompat.Type.ime()) ?: false
            }

            view.viewTreeObserver.addOnGlobalLayoutListener(listener)
            onDispose {
                view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
            }
        }

        return imeState
    }
}
