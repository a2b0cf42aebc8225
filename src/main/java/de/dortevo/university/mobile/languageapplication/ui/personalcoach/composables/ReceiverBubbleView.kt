/*
 * Renders one received chat message as a gray, bordered bubble at the start of a row, with a
 * translate button beside it when allowed. The button appears only when the message's actions list
 * contains TRANSLATION. Tapping it reports that action and the message id through onUserAction, so
 * the caller decides what translation does. A preview builds a sample message and logs the
 * callback.
 */
package de.dortevo.university.mobile.languageapplication.ui.personalcoach.composables

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.compose.theme.chatBubbleCornerRadius
import de.dortevo.university.mobile.languageapplication.compose.theme.chatBubblePadding
import de.dortevo.university.mobile.languageapplication.compose.theme.fontStyleNormal
import de.dortevo.university.mobile.languageapplication.ui.personalcoach.models.ChatMessage
import de.dortevo.university.mobile.languageapplication.ui.personalcoach.models.ChatUserActions

@Composable
fun ReceiverBubbleView(
    modifier: Modifier,
    message: ChatMessage.Received,
    onUserAction: (ChatUserActions, Long) -> Unit,
) {
    // The remember is keyed on the message actions, so this check is recomputed when they change. It
    // also re-evaluates when snapshot state read inside it changes.
    val isTranslationAvailable by remember(message.actions) {
        // An empty actions list yields false, so the row then holds the bubble alone.
        derivedStateOf { message.actions.contains(ChatUserActions.TRANSLATION) }
    }
    // The 16dp end padding is applied before the caller's modifier, so it always stays outermost.
    // With the preview's padding(8.dp), the row gets 16dp on the right, then 8dp inside on every
    // side.
    Row(
        modifier = Modifier.padding(end = 16.dp).then(modifier),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {

        // A weight with fill set to false lets short text keep its natural width. Long text wraps
        // within the space left after the icon instead of pushing the button out of the row.
        Surface(
            modifier = Modifier.weight(1f, fill = false),
            shape = RoundedCornerShape(chatBubbleCornerRadius),
            color = colorResource(id = R.color.ak_gray_50_100),
            border = BorderStroke(1.dp, colorResource(id = R.color.ak_light_gray)),
        ) {
            // The text is inset by chatBubblePadding so it stays clear of the rounded border.
            Text(
                text = message.message,
                modifier = Modifier.padding(chatBubblePadding),
                style = fontStyleNormal
            )
        }
        if (isTranslationAvailable) {
            IconButton(
                onClick = { onUserAction(ChatUserActions.TRANSLATION, message.id) },
                modifier = Modifier.padding(start = 4.dp),
                content = {
                    Icon(
                        imageVector = Icons.Filled.Translate,
                        contentDescription = "Translate Button",
                    )
                },
            )
        }
    }
}

@Preview(showSystemUi = true, showBackground = true, name = "Normal Preview")
@Composable
private fun ReceiverBubblePreview() {
    val messages = listOf<ChatMessage.Received.Message>(
        ChatMessage.Received.Message.Normal("Bla bla bla"),
        ChatMessage.Received.Message.Translation("Bla1 bla1 bla1"),
    )
    val modifier = Modifier.padding(8.dp)
    val message = ChatMessage.Received(
        1,
        messages,
        true,
        actions = listOf(ChatUserActions.TRANSLATION),
    )


    // The preview handler only prints the action and ignores the id.
    ReceiverBubbleView(modifier, message) { action, id ->
        println("Translation action triggered: $action")
    }
}
