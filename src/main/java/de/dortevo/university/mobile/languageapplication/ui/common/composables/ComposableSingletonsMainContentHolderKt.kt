/*
 * Holds composable lambdas as mutable JVM fields for MainContentHolder: an empty content block, a
 * lone SimpleTopBar, and a demo that wires snackbar state into the holder. In the demo, a
 * remembered MutableState starts at null and is passed in as snackbarMessage. The button writes a
 * new message into that state, and because the lambda reads snackbarState.value, the holder
 * recomposes with the message. The content is a scrolling column of numbered text rows above the
 * trigger button.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.composables

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.dortevo.university.mobile.languageapplication.ui.common.composables.snackbar.SnackbarMessage
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsMainContentHolderKt {
    // Empty composable content.
    @JvmField
    var lambda_1: @Composable () -> Unit = {}

    /**
     * Lambda implementation for demonstrating MainContentHolder with snackbar functionality.
     *
     * Main Components:
     * - Column with scrollable test content (15 text items)
     * - Button to trigger snackbar notifications
     *
     * Behavior:
     * - Generates snackbars with random types and alignments
     */
    @JvmField
    var lambda_8: @Composable () -> Unit = {
        val snackbarState = remember { mutableStateOf<SnackbarMessage?>(null) }
        MainContentHolder(
            modifier = Modifier,
            snackbarMessage = snackbarState.value,
            topBar = {
                SimpleTopBar()
            },
            content = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier
                        .verticalScroll(state = rememberScrollState())
                        .fillMaxWidth()
                ) {
                    // Labels are shifted by one, so index 0 shows "test content 1" and index 14
                    // shows "test content 15".
                    repeat(15) { index ->
                        Text("test content ${index + 1}")
                    }
                    Spacer(modifier = Modifier.weight(1f))
                    // The click handler is remembered, so the Button receives the same lambda
                    // instance on every recomposition; it captures the MutableState itself, not
                    // its current value.
                    Button(
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        onClick = remember {
                            {
                                // Each click assigns a fresh SnackbarMessage with a randomly
                                // picked type and alignment; since onDismiss is empty, the state
                                // is never reset to null and only the next click replaces it.
                                snackbarState.value =
                                    SnackbarMessage(
                                        message = ParameterizedMessage("test"),
                                        type = SnackbarMessage.Type.entries.random(),
                                        duration = SnackbarMessage.Duration.PERMANENT,
                                        alignment = SnackbarMessage.Alignment.entries.random(),
                                        dismissActionLabel = "OK",
                                        onDismiss = {}
                                    )
                            }
                        },
                    ) {
                        Text("show snackbar test")
                    }
                }
            }
        )
    }

    /**
     * Renders the same SimpleTopBar as the demo's topBar slot, on its own.
     */
    @JvmField
    var lambda_9: @Composable () -> Unit = {
        SimpleTopBar()
    }
}
