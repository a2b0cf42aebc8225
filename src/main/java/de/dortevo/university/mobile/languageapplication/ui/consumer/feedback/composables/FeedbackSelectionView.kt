/*
 * Shows a rounded, outlined card that asks for lesson feedback with thumb icons, and reports the
 * user's choice upward as a FeedbackUserIntent. The view keeps no state of its own: the caller
 * passes isPositiveSelected and must update it after handling the intent. While it is false, the
 * card shows a prompt plus up and down buttons. Once it is true, the text becomes a thank-you, the
 * up icon switches to its selected drawable, and the down button is removed. The two previews
 * render each state.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer.feedback.composables

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.compose.theme.DortevoTheme
import de.dortevo.university.mobile.languageapplication.ui.consumer.feedback.FeedbackType
import de.dortevo.university.mobile.languageapplication.ui.consumer.feedback.FeedbackUserIntent

/**
 * The modifier is applied only to the outer Surface. The inner Row always uses its own padding.
 */
@Composable
fun FeedbackSelectionView(
    modifier: Modifier,
    isPositiveSelected: Boolean,
    onSelection: (FeedbackUserIntent) -> Unit
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The text depends only on isPositiveSelected, so a negative choice still shows the
            // prompt unless the caller changes something.
            Text(
                text = if (isPositiveSelected) stringResource(id = R.string.feedback_thank_you_for_feedback)
                       else stringResource(id = R.string.feedback_how_was_the_lesson)
            )
            // When positive is already selected, a tap here does nothing, so the POSITIVE intent
            // is not sent again.
            IconButton(onClick = { if (!isPositiveSelected) onSelection(FeedbackUserIntent.OnFeedbackSelected(FeedbackType.POSITIVE)) }) {
                // Both branches use the same size and an unspecified tint, so only the drawable
                // changes between states.
                if (isPositiveSelected) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_feedback_thumb_up_selected),
                        contentDescription = null,
                        tint = Color.Unspecified,
                        modifier = Modifier.size(48.dp)
                    )
                } else {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_feedback_thumb_up),
                        contentDescription = null,
                        tint = Color.Unspecified,
                        modifier = Modifier.size(48.dp)
                    )
                }
            }
            // This button exists only before a positive choice. Selecting positive removes it on
            // the next recomposition.
            if (!isPositiveSelected) IconButton(onClick = { onSelection(FeedbackUserIntent.OnFeedbackSelected(FeedbackType.NEGATIVE)) }) {
                // The thumb-up drawable is rotated 180 degrees to show a thumb down.
                // Color.Unspecified keeps the drawable's own colours.
                Icon(
                    painter = painterResource(id = R.drawable.ic_feedback_thumb_up),
                    contentDescription = null,
                    tint = Color.Unspecified,
                    modifier = Modifier
                        .size(48.dp)
                        .rotate(180F)
                )
            }
        }
    }
}

@Preview(showBackground = true, widthDp = 300)
@Composable
private fun FeedbackSelectionPreview() = DortevoTheme {
    // With false, the preview shows the prompt and both buttons.
    FeedbackSelectionView(modifier = Modifier, onSelection = {}, isPositiveSelected = false)
}

@Preview(showBackground = true, widthDp = 300)
@Composable
private fun FeedbackSelectionPositivePreview() = DortevoTheme {
    // With true, the preview shows the thank-you text and a single selected thumb.
    FeedbackSelectionView(modifier = Modifier, onSelection = {}, isPositiveSelected = true)
}
