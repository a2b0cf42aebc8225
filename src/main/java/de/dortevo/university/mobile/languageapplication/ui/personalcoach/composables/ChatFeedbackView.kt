/*
 * Renders a scrollable panel that explains a chat correction: the user's sentence, the corrected
 * sentence and the reason. ChatFeedbackView copies the incoming BottomSheetFeedbackState into
 * local loading and feedback values, then hands them to three TitleDescriptionView rows. Those
 * rows show shimmer placeholders while loading. Two previews render the loaded and the loading
 * state.
 */
package de.dortevo.university.mobile.languageapplication.ui.personalcoach.composables

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.common.shimmerEffect
import de.dortevo.university.mobile.languageapplication.ui.personalcoach.models.BottomSheetFeedbackState
import de.dortevo.university.mobile.languageapplication.ui.personalcoach.models.ChatMessage
import kotlin.random.Random

@Composable
fun ChatFeedbackView(
    modifier: Modifier,
    state: BottomSheetFeedbackState,
    onDismiss: () -> Unit
) {
    var feedback: ChatMessage.Feedback.CorrectionFull? by remember { mutableStateOf(null) }
    var isLoading by remember { mutableStateOf(false) }
    // Keyed on state, so the effect reruns on each new state value. Any state other than
    // ExpandedLoading or ExpandedLoaded clears both values, leaving empty rows without shimmer.
    LaunchedEffect(state) {
        isLoading = state is BottomSheetFeedbackState.ExpandedLoading
        feedback = (state as? BottomSheetFeedbackState.ExpandedLoaded)?.feedback
    }
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .then(modifier),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                modifier = Modifier.weight(1f),
                text = stringResource(id = R.string.personal_coach_feedback),
                style = MaterialTheme.typography.headlineSmall
            )
            // Closing is left to the caller; this view keeps no visibility state of its own.
            IconButton(onClick = onDismiss) {
                Icon(imageVector = Icons.Default.Close, contentDescription = "Close")
            }
        }
        // Until feedback arrives, each row gets an empty description, so only the shimmer gives it
        // visible size.
        TitleDescriptionView(stringResource(id = R.string.personal_coach_your_sentence), feedback?.userMessage ?: "", isLoading)
        TitleDescriptionView(stringResource(id = R.string.personal_coach_corrected_sentence), feedback?.correctedMessage ?: "", isLoading)
        TitleDescriptionView(stringResource(id = R.string.personal_coach_why), feedback?.reason ?: "", isLoading)
    }
}

@Composable
private fun TitleDescriptionView(
    title: String,
    description: String,
    isloading: Boolean = false
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = title,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.shimmerEffect(isLoading = isloading, width = Random.nextInt(70, 200).dp, height = 18.dp)
        )
        Text(
            text = description,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.shimmerEffect(isLoading = isloading, height = 18.dp, fillMaxWidth = true)
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun ChatFeedbackViewPreview() {
    Column(verticalArrangement = Arrangement.Top) {
        ChatFeedbackView(
            modifier = Modifier.padding(16.dp),
            state = BottomSheetFeedbackState.ExpandedLoaded(ChatMessage.Feedback.CorrectionFull(0L, "Hello World!", "Hello World!", "Because it is correct.")),
            onDismiss = {}
        )
    }
}

@Preview
@Composable
private fun ChatFeedbackViewLoadingPreview() {
    Column(verticalArrangement = Arrangement.Top) {
        ChatFeedbackView(
            modifier = Modifier.padding(16.dp),
            state = BottomSheetFeedbackState.ExpandedLoading,
            onDismiss = {}
        )
    }
}
