/*
 * Renders a chat message input: a text field with a square send button beside it and an animated
 * length counter below. Every enabled, error and visibility flag is read from a ChatInputState,
 * and typed text leaves only through callbacks, so the caller owns the state and must feed updated
 * state back in. The preview shows that loop by keeping the state in Compose state and replacing
 * it with onTextChanged on each edit.
 */
package de.dortevo.university.mobile.languageapplication.ui.personalcoach.composables

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.personalcoach.models.ChatInputState
import de.dortevo.university.mobile.languageapplication.ui.personalcoach.models.ChatInputState.Companion.onTextChanged

/**
 * Holds no text state of its own, so if the caller ignores onTextInput the field never changes.
 * The default FocusRequester is remembered for this composition, and passing one in lets the
 * caller move focus to the field.
 */
@Composable
internal fun ChatInputView(
    modifier: Modifier,
    hint: String,
    state: ChatInputState,
    requester: FocusRequester = remember { FocusRequester() },
    onTextInput: (String) -> Unit,
    onSendAction: () -> Unit
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the field all the row width left after the 50dp button and the 8dp
            // spacing.
            ChatTextInputView(
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(requester),
                text = state.input,
                hint = hint,
                enabled = state.textInputEnabled,
                hasError = state.passedMaxLimit,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Send
                ),
                keyboardActions = KeyboardActions(
                    onSend = { if (state.sendEnabled) onSendAction() }
                )
            ) {
                onTextInput(it)
            }
            // Acts as the send button, aligned to the row bottom so it stays level with the last
            // line if the field grows. When sending is disabled it ignores clicks and the primary
            // color drops to half alpha.
            Surface(
                onClick = onSendAction,
                modifier = Modifier
                    .size(50.dp)
                    .align(Alignment.Bottom),
                enabled = state.sendEnabled,
                shape = RoundedCornerShape(8.dp),
                color = colorResource(R.color.ak_primary_color)
                    .copy(alpha = if (state.sendEnabled) 1f else 0.5f)
            ) {
            }
        }
        // Shown only when limitCounterVisible is true. The format string receives the current and
        // maximum lengths, for example 12 and 50.
        AnimatedVisibility(state.limitCounterVisible) {
            Text(
                text = stringResource(
                    R.string.chat_input_length,
                    state.currentLength, state.maxInputLength
                ),
                modifier = Modifier.alpha(0.7f),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Preview
@Composable
private fun InputPreview() {
    // Keeping the state in mutableStateOf lets each onTextChanged result recompose the view, with
    // a 50 character limit for trying the counter.
    val state = remember { mutableStateOf(ChatInputState("", false, true, maxInputLength = 50)) }
    Box(
        modifier = Modifier.padding(16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        ChatInputView(
            modifier = Modifier.fillMaxWidth(),
            hint = "write a message",
            state = state.value,
            onTextInput = {
                state.value = state.value.onTextChanged(it)
            },
            onSendAction = {
                println("Send message")
            }
        )
    }
}
