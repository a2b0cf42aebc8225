/*
 * Shows a message the user has sent as a right-aligned chat bubble, with two animated lines
 * beneath it: one for feedback and one for delivery status. SenderBubbleView reads the message's
 * feedback and status to decide what to draw. Taps on the bubble or a correction row call
 * onViewFeedbackAction with the message id, and a tap on the undelivered row calls onRetrySend.
 * FeedbackRow is the shared icon-and-text row used by both lines. The preview shows fixed sample
 * messages plus one message held in state, which buttons change so the transitions can be watched.
 */
package de.dortevo.university.mobile.languageapplication.ui.personalcoach.composables

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.compose.theme.chatBubbleCornerRadius
import de.dortevo.university.mobile.languageapplication.compose.theme.fontStyleNormal
import de.dortevo.university.mobile.languageapplication.compose.theme.fontStyleSmall
import de.dortevo.university.mobile.languageapplication.ui.personalcoach.models.ChatMessage

@Composable
fun SenderBubbleView(
    modifier: Modifier,
    message: ChatMessage.Sent,
    onViewFeedbackAction: (Long) -> Unit,
    onRetrySend: () -> Unit,
) {

    // The 45dp start padding is applied before the caller's modifier, so the bubble keeps that gap
    // on its left whatever the caller passes. End alignment pushes the bubble and both lines to
    // the right. The bubble surface is enabled unless feedback is Positive, so with null feedback
    // a tap still reports the message id.
    Column(
        modifier = Modifier
            .padding(start = 45.dp)
            .then(modifier),
        horizontalAlignment = Alignment.End
    ) {
        // Chat bubble
        Surface(
            onClick = { onViewFeedbackAction(message.id) },
            modifier = Modifier,
            enabled = message.feedback !is ChatMessage.Feedback.Positive,
            shape = RoundedCornerShape(chatBubbleCornerRadius),
            color = colorResource(R.color.ak_primary_color)
        ) {
            Column(
                Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment =
                Alignment.Start
            ) {
                // The text uses onPrimary so it stays readable on the primary-colored bubble.
                Text(
                    text = message.message,
                    modifier = Modifier.align(Alignment.Start),
                    color = MaterialTheme.colorScheme.onPrimary,
                    style = fontStyleNormal
                )
            }
        }
        // Feedback and Sending
        AnimatedContent(
            targetState = message.feedback,
            modifier = Modifier.padding(top = 4.dp),
            label = "feedbackAnim"
        ) { feedback ->
            when (feedback) {
                is ChatMessage.Feedback.Positive -> {
                    // Positive feedback gets a green check and a confirmation text. This row has
                    // no click handler, matching the disabled bubble.
                    FeedbackRow(
                        Modifier,
                        R.drawable.ic_done_white,
                        stringResource(R.string.personal_coach_correct_input_feedback_message),
                        color = colorResource(R.color.ak_dark_green)
                    )
                }
                is ChatMessage.Feedback.Correction, is ChatMessage.Feedback.CorrectionFull -> {
                    // Both correction kinds share one clickable warning row. It reports the same
                    // message id as the bubble, so either tap leads to the same feedback action.
                    FeedbackRow(
                        Modifier.clickable { onViewFeedbackAction(message.id) },
                        R.drawable.ic_generic_error_warning,
                        stringResource(R.string.personal_coach_see_feedback),
                        color = colorResource(R.color.ak_warning_orange)
                    )
                }
                // With no feedback this line draws nothing, leaving only the 4dp top padding.
                null -> {
                }
            }
        }
        // Status animates on its own, separate from feedback. For example, a message with
        // Correction feedback and SENT status shows the warning row and nothing below it.
        AnimatedContent(targetState = message.status) { status ->
            when (status) {
                // A small spinner is shown only while the message is still being sent.
                ChatMessage.Sent.Status.SENDING -> {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 3.dp
                    )
                }
                // No color is passed here, so the default Color.Unspecified applies and the icon
                // keeps the drawable's own colors instead of a tint.
                ChatMessage.Sent.Status.UNDELIVERED -> {
                    FeedbackRow(
                        Modifier.clickable { onRetrySend() },
                        R.drawable.ic_update_error_red_24dp,
                        stringResource(R.string.retry),
                    )
                }
                else -> {}
            }
        }
    }
}

/**
 * Lays out a 20dp icon and small text in a row. Any click behavior comes in through the caller's
 * modifier.
 */
@Composable
private fun FeedbackRow(
    modifier: Modifier,
    iconId: Int,
    text: String,
    color: Color = Color.Unspecified
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painterResource(iconId),
            contentDescription = "feedback",
            modifier = Modifier.size(20.dp),
            tint = color
        )
        Text(
            text = text,
            modifier = Modifier.padding(start = 4.dp),
            style = fontStyleSmall
        )
    }
}

@Preview
@Composable
private fun SentBubblePreview() {
    // remember keeps this pool of sample feedbacks stable across recompositions; the second button
    // picks from it.
    val feedbacks = remember {
        listOf(
            ChatMessage.Feedback.Positive(1),
            ChatMessage.Feedback.Correction(2),
            ChatMessage.Feedback.CorrectionFull(2, "Corr3ction", "Full correction", "Full correction")
        )
    }

    // Three fixed messages cover SENDING, SENT with a correction, and UNDELIVERED.
    val sents = remember {
        listOf(
            ChatMessage.Sent(
                1,
                "Hello my name is Mira",
                null,
                ChatMessage.Sent.Status.SENDING
            ),
            ChatMessage.Sent(
                1,
                "Hello my name is Mira",
                ChatMessage.Feedback.Correction(2),
                ChatMessage.Sent.Status.SENT
            ),
            ChatMessage.Sent(
                1,
                "Hello my name is Mira",
                null,
                ChatMessage.Sent.Status.UNDELIVERED
            )
        )
    }
    // Holding the message in mutable state makes each button press recompose the bubble below and
    // run its transitions.
    val sent = remember {
        mutableStateOf(
            ChatMessage.Sent(
                100L,
                "Preview testable",
                null,
                ChatMessage.Sent.Status.SENDING
            )
        )
    }

    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        sents.forEach {
            SenderBubbleView(
                modifier = Modifier.fillMaxWidth(),
                message = it,
                onViewFeedbackAction = { id -> println("Clicked on feedback: $id") },
                onRetrySend = { println("Clicked on retry") })
        }
        SenderBubbleView(
            modifier = Modifier.fillMaxWidth(),
            message = sent.value,
            onViewFeedbackAction = { id -> println("Clicked on feedback: $id") },
            onRetrySend = { println("Clicked on retry") })
        // Feedback is cleared and a random status is chosen from all entries. The same status can
        // come up again, in which case nothing visibly changes.
        Button(onClick = {
            sent.value = sent.value.copy(feedback = null, status = ChatMessage.Sent.Status.entries.random())
        }) {
            Text(text = "Randomly alternate statuses")
        }
        // Status is set to SENT so the status line is empty while the random feedback animates in.
        Button(onClick = {
            sent.value = sent.value.copy(feedback = feedbacks.random(), status = ChatMessage.Sent.Status.SENT)
        }) {
            Text(text = "Randomly alternate feedbacks")
        }

    }
}
