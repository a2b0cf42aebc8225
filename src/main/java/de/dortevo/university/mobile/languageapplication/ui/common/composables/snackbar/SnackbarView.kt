/*
 * Renders a Material 3 snackbar for a SnackbarMessage, styled by the message's type. SnackbarView
 * maps the type to a background colour, a font colour and an icon resource, resolves and animates
 * the two colours, then builds the Snackbar with an optional action button, an optional close
 * button and an icon-plus-text row. Button clicks go to the onAction and onDismiss lambdas the
 * caller passes in. SnackbarPreviews renders one snackbar per type inside the app theme.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.composables.snackbar

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.compose.theme.DortevoTheme
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage

/**
 * Shows one message; the caller owns visibility and supplies both click handlers.
 */
@Composable
fun SnackbarView(
    message: SnackbarMessage,
    onAction: () -> Unit,
    onDismiss: () -> Unit
) {
    // Each when covers every type without an else branch, so adding a Type value makes these
    // mappings fail to compile until a resource is chosen for it.
    val backgroundColorRes by remember(calculation = {
        derivedStateOf {
            when (message.type) {
                SnackbarMessage.Type.INFO -> R.color.ak_snackbar_info_background_color
                SnackbarMessage.Type.ERROR -> R.color.ak_snackbar_error_background_color
                SnackbarMessage.Type.WARNING -> R.color.ak_snackbar_warning_background_color
                // SUCCESS_CELEBRATION shares the success colours; only its icon differs.
                SnackbarMessage.Type.SUCCESS_CELEBRATION,
                SnackbarMessage.Type.SUCCESS -> R.color.ak_snackbar_success_background_color
            }
        }
    })
    // Same remember-and-derive pattern as the background, giving the colour used for button labels
    // and content.
    val fontColorRes by remember {
        derivedStateOf {
            when (message.type) {
                SnackbarMessage.Type.INFO -> R.color.ak_snackbar_info_font_color
                SnackbarMessage.Type.ERROR -> R.color.ak_snackbar_error_font_color
                SnackbarMessage.Type.WARNING -> R.color.ak_snackbar_warning_font_color
                SnackbarMessage.Type.SUCCESS_CELEBRATION,
                SnackbarMessage.Type.SUCCESS -> R.color.ak_snackbar_success_font_color
            }

        }
    }
    // SUCCESS_CELEBRATION gets its own celebration icon rather than the plain success tick.
    val iconRes by remember {
        derivedStateOf {
            when (message.type) {
                SnackbarMessage.Type.INFO -> R.drawable.ic_atom_variant_white_24dp
                SnackbarMessage.Type.ERROR -> R.drawable.ic_error_white
                SnackbarMessage.Type.WARNING -> R.drawable.ic_warning_white
                SnackbarMessage.Type.SUCCESS_CELEBRATION -> R.drawable.ic_celebration_24dp
                SnackbarMessage.Type.SUCCESS -> R.drawable.ic_done_white
            }
        }
    }

    // colorResource turns the resource id into a Color, and animateColorAsState fades toward it
    // whenever the resolved target changes.
    val backgroundColor by animateColorAsState(targetValue = colorResource(id = backgroundColorRes))
    // contentColor is shared by the Snackbar, the action label and the close label so they match.
    val contentColor by animateColorAsState(targetValue = colorResource(id = fontColorRes))
    Snackbar(
        action = {
            if (!message.actionLabel.isNullOrEmpty())
                TextButton(
                    onClick = onAction
                ) {
                    // Reached only when actionLabel is neither null nor empty, so a message with
                    // an onAction but no label shows no action button.
                    Text(text = message.actionLabel, color = contentColor)
                }
        },
        dismissAction = {
            if (message.withDismissAction)
                TextButton(
                    onClick = onDismiss
                ) {
                    // The close button uses a fixed localized label and appears only when
                    // withDismissAction is true.
                    Text(text = stringResource(R.string.close), color = contentColor)
                }
        },
        containerColor = backgroundColor,
        contentColor = contentColor
    ) {
        // The 6 dp gap separates the icon from the message text, and both are centred vertically.
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // contentDescription is null because the icon only repeats the meaning of the text
            // beside it.
            Icon(
                painter = painterResource(id = iconRes),
                contentDescription = null
            )
            Text(message.message)
        }
    }
}

/**
 * Renders sample snackbars for visual inspection of each style.
 */
@Composable
private fun SnackbarPreviews() {
    DortevoTheme {
        // One snackbar per type, all with the same text and no-op callbacks.
        Column(
            Modifier.padding(16.dp),
            Arrangement.spacedBy(8.dp)
        ) {
            // The fifth entry sets onAction without an actionLabel, and the last sets an
            // actionLabel of "OK". These messages' own onAction values are not used, because
            // SnackbarView is given separate no-op callbacks.
            listOf(
                SnackbarMessage(ParameterizedMessage("test"), type = SnackbarMessage.Type.INFO),
                SnackbarMessage(ParameterizedMessage("test"), type = SnackbarMessage.Type.SUCCESS),
                SnackbarMessage(ParameterizedMessage("test"), type = SnackbarMessage.Type.WARNING),
                SnackbarMessage(ParameterizedMessage("test"), type = SnackbarMessage.Type.ERROR),
                SnackbarMessage(ParameterizedMessage("test"), type = SnackbarMessage.Type.ERROR, onAction = { }),
                SnackbarMessage(
                    ParameterizedMessage("test"),
                    type = SnackbarMessage.Type.SUCCESS_CELEBRATION,
                    actionLabel = "OK",
                    onAction = { },
                ),
            ).forEach { message ->
                SnackbarView(
                    message = message,
                    onAction = { },
                    onDismiss = { },
                )
            }
        }
    }
}
