/*
 * Renders a bordered, scrollable panel for negative feedback. It shows a title, a set of reason
 * chips, a free-text field, and cancel and submit buttons. The view holds no feedback state of its
 * own: the current text and chosen reason come in as parameters, and each user action goes out as
 * a FeedbackUserIntent through onUserAction. The caller must therefore feed the updated input and
 * selection back before anything on screen changes. Chips wrap in a flowing row in landscape or on
 * tablets, and stack in a column on portrait phones. The previews at the end render fixed states,
 * and the last one keeps text and selection in local state to show that round trip.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer.feedback.composables

import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.content.res.Configuration.UI_MODE_NIGHT_NO
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.SuggestionChipDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.compose.theme.AkGray50100
import de.dortevo.university.mobile.languageapplication.compose.theme.AkLightenBlueColor
import de.dortevo.university.mobile.languageapplication.compose.theme.DortevoTheme
import de.dortevo.university.mobile.languageapplication.ui.common.composables.buttons.OutlinedButton
import de.dortevo.university.mobile.languageapplication.ui.common.composables.buttons.SolidButton
import de.dortevo.university.mobile.languageapplication.ui.consumer.feedback.FeedbackUIState
import de.dortevo.university.mobile.languageapplication.ui.consumer.feedback.FeedbackUserIntent

/**
 * A chip is highlighted only when selection == item, so this depends on Selection's equality; a
 * null selection highlights no chip. Taps, typing, send, cancel and submit are only turned into
 * intents here and are never applied locally.
 */
@Composable
fun FeedbackNegativeInputView(
    modifier: Modifier,
    input: String,
    selection: FeedbackUIState.Selection?,
    selections: List<FeedbackUIState.Selection>,
    onUserAction: (FeedbackUserIntent) -> Unit,
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // The tablet flag comes from a boolean resource and is remembered without keys, so it is not
    // re-read while this composition lives. Orientation, by contrast, is read inside the chip item
    // on each recomposition.
    val isTablet = remember { context.resources.getBoolean(R.bool.isTablet) }

    // imePadding adds bottom padding equal to the on-screen keyboard's height. This lifts the
    // whole panel, including the text field and buttons, above the keyboard while typing.
    Surface(
        modifier = modifier.imePadding(),
        shape = RoundedCornerShape(size = 16.dp),
        border = BorderStroke(
            width = 1.dp,
            color = MaterialTheme.colorScheme.outline
        ),
    ) {
        // The list has four items: title, chips, text field and buttons. All chips sit in a single
        // item, so they are composed together rather than lazily one by one.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item {
                Text(
                    text = stringResource(R.string.feedback_title),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleMedium,
                )
            }

            item {
                val configuration = LocalConfiguration.current
                val landscapeOrientation = configuration.orientation == ORIENTATION_LANDSCAPE
                // Either condition picks the wrapping row. For example, a phone rotated to
                // landscape gets the row, and a tablet gets it in both orientations.
                if (landscapeOrientation || isTablet) {
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // key(item.id) binds each chip's composition to its id rather than to its
                        // position in the list.
                        selections.forEach { item ->
                            key(item.id) {
                                // On tablets a 48dp minimum height is enforced. On phones
                                // Dp.Unspecified leaves the chip at its own default height.
                                SelectionButton(
                                    modifier = Modifier.defaultMinSize(minHeight = if (isTablet) 48.dp else Dp.Unspecified),
                                    selection = item,
                                    selected = selection == item,
                                    onClick = { onUserAction(FeedbackUserIntent.OnNegativeFeedbackSelection(item)) },
                                )
                            }
                        }
                    }
                } else {
                    // Portrait phones stack the chips start-aligned with a tighter 6dp gap instead
                    // of the 12dp horizontal gap used in the row.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        selections.forEach { item ->
                            key(item.id) {
                                SelectionButton(
                                    modifier = Modifier.defaultMinSize(minHeight = if (isTablet) 48.dp else Dp.Unspecified),
                                    selection = item,
                                    selected = selection == item,
                                    onClick = { onUserAction(FeedbackUserIntent.OnNegativeFeedbackSelection(item)) },
                                )
                            }
                        }
                    }
                }
            }

            item {
                // The field is fully controlled. It displays input, and onValueChange only emits
                // an intent, so typed characters appear only after the caller passes back the new
                // text.
                TextField(
                    value = input,
                    onValueChange = {
                        onUserAction(FeedbackUserIntent.OnNegativeFeedbackTextChanged(it))
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(
                            min = dimensionResource(R.dimen.ak_feedback_text_input_min_size),
                            max = dimensionResource(R.dimen.ak_feedback_text_input_max_size),
                        ),
                    label = { Text(text = stringResource(R.string.feedback_label)) },
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = AkGray50100,
                        unfocusedContainerColor = AkGray50100,
                        unfocusedIndicatorColor = Color.Transparent,
                    ),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(
                        onSend = {
                            focusManager.clearFocus()
                            onUserAction(FeedbackUserIntent.OnNegativeFeedbackSubmitAction)
                        }
                    )
                )
            }

            item {
                // The buttons are pushed to the end edge. The 8dp end padding on the outlined
                // button is the only gap between the two.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(
                        text = stringResource(R.string.cancel),
                        modifier = Modifier.padding(end = 8.dp),
                        onClick = { onUserAction(FeedbackUserIntent.OnNegativeFeedbackBackAction) },
                    )
                    SolidButton(
                        text = stringResource(R.string.sign_in_forgot_password_submit),
                        modifier = Modifier,
                        onClick = { onUserAction(FeedbackUserIntent.OnNegativeFeedbackSubmitAction) },
                    )
                }
            }
        }
    }
}

/**
 * Builds one reason chip from the label and icon resource ids carried by the selection. The caller
 * decides the selected state and owns the click handling.
 */
@Composable
private fun SelectionButton(
    modifier: Modifier,
    selection: FeedbackUIState.Selection,
    selected: Boolean,
    onClick: () -> Unit,
) {
    SuggestionChip(
        modifier = modifier,
        onClick = onClick,
        label = {
            Text(
                stringResource(selection.label),
                modifier = Modifier,
                color = MaterialTheme.colorScheme.onBackground,
                maxLines = 2,
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontSize = dimensionResource(R.dimen.ak_feedback_text_size).value.sp,
                ),
            )
        },
        icon = {
            Icon(
                modifier = Modifier
                    .size(
                        dimensionResource(R.dimen.ak_feedback_icon_size)
                    )
                    .padding(3.dp),
                painter = painterResource(selection.icon),
                tint = Color.Unspecified,
                contentDescription = null,
            )
        },
        colors = SuggestionChipDefaults.suggestionChipColors(
            containerColor = if (selected) AkLightenBlueColor else Color.Unspecified
        ),
        border = BorderStroke(
            width = 1.dp,
            color = MaterialTheme.colorScheme.outline,
        ),
    )
}

/**
 * Shows the initial state, with no reason chosen and an empty field.
 */
@Preview(
    name = "Phone - Portrait - Negative Feedback - Non - Tablet - Empty",
    showSystemUi = true,
)
@Composable
private fun NegativeFeedbackEmptyPreview() {
    DortevoTheme {
        FeedbackNegativeInputView(
            modifier = Modifier.padding(16.dp),
            input = "",
            selection = null,
            selections = FeedbackUIState.NegativeFeedbackInput().selectionsList,
            onUserAction = {},
        )
    }
}

/**
 * Shows the first reason highlighted. Indexing [0] requires the default selectionsList to be
 * non-empty.
 */
@Preview(
    name = "Phone - Portrait - Negative Feedback - Non - Tablet - Selection",
    showSystemUi = true,
)
@Composable
private fun NegativeFeedbackSelectionPreview() {
    DortevoTheme {
        FeedbackNegativeInputView(
            modifier = Modifier.padding(16.dp),
            input = "",
            selection = FeedbackUIState.NegativeFeedbackInput().selectionsList[0],
            selections = FeedbackUIState.NegativeFeedbackInput().selectionsList,
            onUserAction = {},
        )
    }
}

/**
 * Renders the same selected state on the pixel_c device definition, so the layout branch depends
 * on that device's tablet resource and orientation.
 */
@Preview(
    name = "Phone - Portrait - Negative Feedback - Tablet - Selection",
    showSystemUi = true,
    device = "id:pixel_c",
    uiMode = UI_MODE_NIGHT_NO,
)
@Composable
private fun PortraitTabletNegativeFeedbackSelectionPreview() {
    DortevoTheme {
        FeedbackNegativeInputView(
            modifier = Modifier.padding(16.dp),
            input = "",
            selection = FeedbackUIState.NegativeFeedbackInput().selectionsList[0],
            selections = FeedbackUIState.NegativeFeedbackInput().selectionsList,
            onUserAction = {},
        )
    }
}

/**
 * Passes sample text so the field appears filled alongside a selected chip.
 */
@Preview(
    name = "Phone - Landscape - Negative Feedback - Non - Tablet - Selection",
    showSystemUi = true,
    device = "id:pixel_c",
    uiMode = UI_MODE_NIGHT_NO,
)
@Composable
private fun LandscapeNegativeFeedbackSelectionPreview() {
    DortevoTheme {
        FeedbackNegativeInputView(
            modifier = Modifier.padding(16.dp),
            input = "Text Input Sample",
            selection = FeedbackUIState.NegativeFeedbackInput().selectionsList[0],
            selections = FeedbackUIState.NegativeFeedbackInput().selectionsList,
            onUserAction = {},
        )
    }
}

@Preview(
    name = "Phone - Portrait - Negative Feedback - Non - Tablet - Selection",
    showSystemUi = true,
)
/**
 * Interactive preview that stands in for the caller: it stores the values that selection and text
 * intents carry, so chips and the field respond to taps and typing.
 */
@Composable
private fun NegativeFeedbackSelectionLiveTestPreview() {
    // A default NegativeFeedbackInput is created once, and only its selectionsList is read.
    var state by remember { mutableStateOf(FeedbackUIState.NegativeFeedbackInput()) }
    var text by remember { mutableStateOf("") }
    var selection by remember { mutableStateOf<FeedbackUIState.Selection?>(null) }
    DortevoTheme {
        FeedbackNegativeInputView(
            modifier = Modifier.padding(16.dp),
            input = text,
            selection = selection,
            selections = state.selectionsList,
            onUserAction = {
                when (it) {
                    is FeedbackUserIntent.OnNegativeFeedbackSelection -> {
                        // Writing the tapped selection triggers recomposition, which then moves
                        // the highlight to that chip.
                        selection = it.selection
                    }
                    is FeedbackUserIntent.OnNegativeFeedbackTextChanged -> {
                        // Storing the text lets the controlled field show what was typed. Send,
                        // submit and cancel intents fall through to the empty branch and have no
                        // effect here.
                        text = it.feedback
                    }
                    else -> {

                    }
                }
            },
        )
    }
}
