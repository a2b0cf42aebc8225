/*
 * Wraps the Material 3 TextField in three overloads that share the same styling: a surface-colored
 * container in every state, an optional asterisk on the label and a neutral-colored placeholder.
 * The overloads differ only in how the error state arrives: as a message string, as a plain
 * boolean, or as a list of InputError entries matched against the field's own id. The id-keyed
 * variant derives its error and message from that list and can move keyboard focus to itself when
 * its error appears. A private preview renders each variant, and the keyed one receives an error
 * after a delay.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.composables.inputs

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import de.dortevo.university.mobile.languageapplication.compose.theme.DortevoTheme
import de.dortevo.university.mobile.languageapplication.compose.theme.getNeutralTextColor
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import kotlinx.coroutines.delay

/**
 * String-driven overload: the field is in error whenever a message is passed, and that message is
 * shown below the field in an animated supporting-text slot.
 */
@Composable
fun AKTextInput(
    label: String,
    text: String,
    onTextChange: (String) -> Unit,
    hint: String = "",
    enabled: Boolean = true,
    error: String? = null,
    singleLine: Boolean = false,
    trailingIcon: @Composable (() -> Unit)? = null,
    readOnly: Boolean = false,
    isRequired: Boolean = false,
    textStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    labelTextStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    modifier: Modifier = Modifier,
) {
    // Both null and "" count as no error, so callers clear the error by passing either one.
    val isError = !error.isNullOrEmpty()
    // All four container colors are set to surface so the background stays the same when focused,
    // unfocused, disabled or in error; every other color keeps the TextFieldDefaults value.
    val colors = TextFieldDefaults.colors(
        focusedContainerColor = MaterialTheme.colorScheme.surface,
        unfocusedContainerColor = MaterialTheme.colorScheme.surface,
        disabledContainerColor = MaterialTheme.colorScheme.surface,
        errorContainerColor = MaterialTheme.colorScheme.surface,
    )

    TextField(
        value = text,
        onValueChange = onTextChange,
        modifier = modifier,
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle,
        label = {
            if (label.isNotEmpty()) {
                // The label slot is always given a lambda, but it emits nothing for an empty
                // label; with isRequired an asterisk is appended, so "username" becomes
                // "username*".
                Text(
                    text = if (isRequired) "$label*" else label,
                    style = labelTextStyle
                )
            }
        },
        placeholder = {
            Text(
                text = hint,
                color = getNeutralTextColor(colorScheme = MaterialTheme.colorScheme)
            )
        },
        trailingIcon = trailingIcon,
        supportingText = {
            AnimatedVisibility(visible = isError) {
                // The fallback only satisfies Text's non-null parameter; while the exit animation
                // runs, the content shows the current, already cleared, value.
                Text(
                    text = error ?: "",
                    color = MaterialTheme.colorScheme.error,
                    style = labelTextStyle
                )
            }
        },
        isError = isError,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        colors = colors,
    )
}

/**
 * Boolean-driven overload: the caller decides the error flag alone, and no supportingText is
 * passed, so this variant never shows an error message.
 */
@Composable
fun AKTextInput(
    label: String,
    text: String,
    isError: Boolean,
    onTextChange: (String) -> Unit,
    hint: String = "",
    enabled: Boolean = true,
    singleLine: Boolean = false,
    trailingIcon: @Composable (() -> Unit)? = null,
    readOnly: Boolean = false,
    isRequired: Boolean = false,
    textStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    labelTextStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    modifier: Modifier = Modifier,
) {
    // Same container colors as the other overloads, so all three variants look identical apart
    // from error handling.
    val colors = TextFieldDefaults.colors(
        focusedContainerColor = MaterialTheme.colorScheme.surface,
        unfocusedContainerColor = MaterialTheme.colorScheme.surface,
        disabledContainerColor = MaterialTheme.colorScheme.surface,
        errorContainerColor = MaterialTheme.colorScheme.surface,
    )

    TextField(
        value = text,
        onValueChange = onTextChange,
        modifier = modifier,
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle,
        label = {
            if (label.isNotEmpty()) {
                Text(
                    text = if (isRequired) "$label*" else label,
                    style = labelTextStyle
                )
            }
        },
        placeholder = {
            Text(
                text = hint,
                color = getNeutralTextColor(colorScheme = MaterialTheme.colorScheme)
            )
        },
        trailingIcon = trailingIcon,
        isError = isError,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        colors = colors,
    )
}

/**
 * Id-keyed overload: inputErrors may hold errors for many fields, and this field reacts only to
 * the first entry whose inputId equals its own. The default FocusRequester is remembered at this
 * call site, so it survives recomposition.
 */
@Composable
fun <T> AKTextInput(
    inputId: T,
    label: String,
    text: String,
    onTextChange: (String) -> Unit,
    hint: String = "",
    enabled: Boolean = true,
    inputErrors: List<InputError<T>>? = null,
    singleLine: Boolean = false,
    trailingIcon: @Composable (() -> Unit)? = null,
    readOnly: Boolean = false,
    isRequired: Boolean = false,
    textStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    labelTextStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester = remember { FocusRequester() }
) {
    // The derived states below are created once inside remember; reading the list through this
    // updated state keeps them seeing the latest inputErrors instead of the list from the first
    // composition.
    val updateInputErrors by rememberUpdatedState(newValue = inputErrors)
    val inputErrorHolder = remember {
        // Uses equals on the ids; if the list is null or has no match the result is null, and
        // duplicate entries for the same id are ignored after the first.
        derivedStateOf { updateInputErrors?.firstOrNull { it.inputId == inputId } }
    }
    val hasErrorState = remember {
        // For a non-null inputId this is true exactly when a matching entry was found, because the
        // holder only ever contains entries with this id.
        derivedStateOf { inputErrorHolder.value?.inputId == inputId }
    }
    val errorMessageState = remember {
        // Null when there is no matching entry or its error carries no message; in the latter case
        // the field is still flagged as in error but the supporting text stays hidden.
        derivedStateOf { inputErrorHolder.value?.error?.message }
    }

    // Keyed on the boolean, so the effect reruns only when the error appears or clears, not when
    // the message changes. Focus is therefore requested once per transition into the error state.
    LaunchedEffect(hasErrorState.value) {
        if (hasErrorState.value) {
            // Only entries with requestFocus set move focus; others just mark the field.
            inputErrorHolder.value?.takeIf { it.requestFocus }
                ?.apply {
                    // Capture focus if possible, otherwise request it
                    if (!focusRequester.captureFocus()) {
                        // captureFocus succeeds only if this field already holds focus, and then
                        // keeps it from being cleared; otherwise requestFocus moves focus here
                        // through the requester attached below.
                        focusRequester.requestFocus()
                    }
                }
        }
    }

    val colors = TextFieldDefaults.colors(
        focusedContainerColor = MaterialTheme.colorScheme.surface,
        unfocusedContainerColor = MaterialTheme.colorScheme.surface,
        disabledContainerColor = MaterialTheme.colorScheme.surface,
        errorContainerColor = MaterialTheme.colorScheme.surface,
    )

    // The focusRequester modifier comes first and the caller's modifier is chained after it, so
    // the requester used by the effect above is always attached to this TextField.
    TextField(
        value = text,
        onValueChange = onTextChange,
        modifier = Modifier
            .focusRequester(focusRequester = focusRequester)
            .then(modifier),
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle,
        label = {
            if (label.isNotEmpty()) {
                Text(
                    text = if (isRequired) "$label*" else label,
                    style = labelTextStyle
                )
            }
        },
        placeholder = {
            Text(
                text = hint,
                color = getNeutralTextColor(colorScheme = MaterialTheme.colorScheme)
            )
        },
        trailingIcon = trailingIcon,
        supportingText = {
            AnimatedVisibility(
                visible = errorMessageState.value != null,
                enter = slideInVertically() + fadeIn(),
                exit = slideOutVertically() + fadeOut(),
            ) {
                // Visibility follows the message rather than hasErrorState, so the text slides and
                // fades in only when there is something to show.
                Text(
                    text = errorMessageState.value ?: "",
                    color = MaterialTheme.colorScheme.error,
                    style = labelTextStyle
                )
            }
        },
        isError = hasErrorState.value,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        colors = colors
    )
}

/**
 * Starts the keyed field without errors; after 4000 ms a single error for TEST_FIELD with
 * requestFocus set is published, so the last item switches to the error state, shows the message
 * and requests focus.
 */
@PreviewSimple
@Composable
private fun TextInputPreviews() {
    val inputError = remember { mutableStateOf<List<InputError<TestErrorInput>>?>(null) }
    // A constant key makes the delay-then-publish sequence run once, when the preview enters
    // composition.
    LaunchedEffect(true) {
        delay(4000)
        inputError.value = listOf(
            InputError(
                inputId = TestErrorInput.TEST_FIELD,
                requestFocus = true,
                error = ParameterizedMessage("test error message"),
            )
        )
    }
    DortevoTheme {
        LazyColumn(
            modifier = Modifier
                .imePadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {

            // Items from here through the trailing-icon item use the string-driven overload; only
            // the item with error = "error" starts in the error state.
            item { AKTextInput(label = "username", text = "", onTextChange = {}) }
            item { AKTextInput(label = "username", text = "", onTextChange = {}, error = "error") }
            item { AKTextInput(label = "username*", text = "", onTextChange = {}, isRequired = true) }
            item { AKTextInput(label = "username", text = "", onTextChange = {}, hint = "enter text", singleLine = true) }
            item { AKTextInput(label = "username", text = "", onTextChange = {}, hint = "enter text") }
            item { AKTextInput(label = "password", text = "", onTextChange = {}, hint = "enter password") }
            item {
                AKTextInput(
                    label = "username",
                    text = "",
                    onTextChange = {},
                    trailingIcon = { Text(text = "icon") }
                )
            }
            // Reading inputError.value here makes this item recompose when the delayed error list
            // is assigned.
            item {
                AKTextInput(
                    inputId = TestErrorInput.TEST_FIELD,
                    label = "username",
                    text = "",
                    onTextChange = { },
                    hint = "enter text",
                    inputErrors = inputError.value
                )
            }
        }
    }
}
