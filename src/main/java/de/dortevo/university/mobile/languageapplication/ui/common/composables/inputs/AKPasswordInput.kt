/*
 * Renders a Material 3 password text field that hides its input by default and can show a trailing
 * button to toggle visibility. The caller owns the text: it is passed in as `text` and changes go
 * back through `onTextChange`. Validation errors are tied to this field by matching each
 * InputError's inputId to `id`. The first match sets the error styling, the message shown below
 * the field, and an optional one-time focus request.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.composables.inputs

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.compose.theme.getNeutralTextColor

/**
 * The generic T lets callers use any id type, as long as it matches the inputId type of the
 * InputError entries.
 */
@Composable
fun <T> AKPasswordInput(
    id: T,
    label: String,
    text: String,
    onTextChange: (String) -> Unit,
    hint: String = "",
    enabled: Boolean = true,
    inputErrors: List<InputError<T>>? = null,
    singleLine: Boolean = false,
    readOnly: Boolean = false,
    isRequired: Boolean = false,
    canToggleVisibility: Boolean = true,
    textStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    labelTextStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester = remember { FocusRequester() },
) {
    // The state starts masked, and remember keeps it across recompositions. Only the trailing
    // button changes it; the entered text is untouched.
    var passwordMasked by remember { mutableStateOf(true) }
    // Wrapping the list in updated state lets the derived states below, created once, read the
    // newest error list instead of the first one they captured.
    val updatedInputErrors by rememberUpdatedState(inputErrors)
    // find returns the first entry whose inputId equals id. The result is null when the list is
    // null or no entry matches.
    val inputError by remember {
        derivedStateOf { updatedInputErrors?.find { it.inputId == id } }
    }
    // The stored inputId always equals id when inputError is non-null, so this is effectively a
    // check for a matching error.
    val isError by remember {
        derivedStateOf {
            inputError?.inputId == id
        }
    }
    // This is null when there is no matching error or when that error's message is null, which
    // hides the supporting text.
    val error by remember { derivedStateOf { inputError?.error?.message } }

    // The effect restarts only when isError changes. A second error arriving while the field is
    // already in error does not run it again.
    LaunchedEffect(isError) {
        // captureFocus returns false when it cannot capture focus. Only then, and only if the
        // error asks for it, is focus requested.
        if (isError && inputError?.requestFocus == true && !focusRequester.captureFocus()) {
            focusRequester.requestFocus()
        }
    }

    // Masked text is drawn with bullet characters; the unmasked branch shows it as typed.
    val visualTransformation = if (passwordMasked) {
        PasswordVisualTransformation()
    } else {
        VisualTransformation.None
    }

    // All four container colors use surface, so the background stays the same when the field is
    // focused, disabled or in error.
    val textFieldColors = TextFieldDefaults.colors(
        focusedContainerColor = MaterialTheme.colorScheme.surface,
        unfocusedContainerColor = MaterialTheme.colorScheme.surface,
        disabledContainerColor = MaterialTheme.colorScheme.surface,
        errorContainerColor = MaterialTheme.colorScheme.surface,
    )

    TextField(
        value = text,
        onValueChange = onTextChange,
        modifier = Modifier.focusRequester(focusRequester).then(modifier),
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle,
        label = {
            if (label.isNotEmpty()) {
                // A required field gets an asterisk, e.g. "Password" becomes "Password*". An empty
                // label leaves the label slot blank.
                Text(
                    text = if (isRequired) "$label*" else label,
                    style = labelTextStyle,
                )
            }
        },
        placeholder = {
            Text(
                text = hint,
                color = getNeutralTextColor(MaterialTheme.colorScheme),
            )
        },
        trailingIcon = {
            if (canToggleVisibility) {
                // The button is disabled together with the field, so visibility cannot be toggled
                // while input is disabled.
                IconButton(
                    onClick = { passwordMasked = !passwordMasked },
                    enabled = enabled,
                ) {
                    // AnimatedContent animates between the two icons whenever passwordMasked
                    // flips.
                    AnimatedContent(
                        targetState = passwordMasked,
                        label = "password-icon-animation",
                    ) {
                        // While masked, the visibility drawable is shown; once revealed, the
                        // visibility_off drawable is shown. Both reuse the label as their content
                        // description.
                        when (it) {
                            true -> {
                                Icon(
                                    painter = painterResource(R.drawable.outline_visibility_24),
                                    contentDescription = label,
                                    modifier = Modifier.size(20.dp),
                                    tint = MaterialTheme.colorScheme.primary,
                                )
                            }

                            false -> {
                                Icon(
                                    painter = painterResource(R.drawable.outline_visibility_off_24),
                                    contentDescription = label,
                                    modifier = Modifier.size(20.dp),
                                    tint = MaterialTheme.colorScheme.primary,
                                )
                            }
                        }
                    }
                }
            }
        },
        supportingText = {
            AnimatedVisibility(
                visible = error != null,
                enter = slideInVertically() + fadeIn(),
                exit = slideOutVertically() + fadeOut(),
            ) {
                // During the exit animation, error is already null, so the fallback keeps Text
                // valid and shows an empty line while it slides out.
                Text(
                    text = error ?: "",
                    color = MaterialTheme.colorScheme.error,
                    style = labelTextStyle,
                )
            }
        },
        isError = isError,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        colors = textFieldColors,
    )
}
