/*
 * Draws the personal coach chat screen from the view model's flows and sends the user's actions
 * back to it. ChatView collects the chat state, message list, typed text, direction flag, snackbar
 * messages and feedback sheet state; derived flags choose which loading indicator shows. Two
 * effects react to state changes: one leaves the screen on an exit request, the other opens or
 * closes the feedback sheet. The message list is drawn bottom-up above the input field, and the
 * sheet is composed only while its state isn't Dismissed.
 */
package de.dortevo.university.mobile.languageapplication.ui.personalcoach.composables

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.compose.theme.DortevoTheme
import de.dortevo.university.mobile.languageapplication.ui.common.composables.CustomTopBar
import de.dortevo.university.mobile.languageapplication.ui.common.composables.MainContentHolder
import de.dortevo.university.mobile.languageapplication.ui.personalcoach.PersonalCoachViewModel
import de.dortevo.university.mobile.languageapplication.ui.personalcoach.models.BottomSheetFeedbackState
import de.dortevo.university.mobile.languageapplication.ui.personalcoach.models.ChatMessage
import de.dortevo.university.mobile.languageapplication.ui.personalcoach.models.ChatUIState
import de.dortevo.university.mobile.languageapplication.ui.personalcoach.models.ChatUserActions
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Back presses and the top bar's back button never call onBack directly; both send BACK_ACTION,
 * and onBack runs only once the view model moves chatUiState to ExitRequest.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatView(viewModel: PersonalCoachViewModel,
             onBack: () -> Unit) {
    val focusRequester = remember { FocusRequester() }
    val localFocusManager = LocalFocusManager.current
    val listState = rememberLazyListState()
    // Skipping the partially expanded stop makes show() open the sheet straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // Until the flows emit, the screen shows the Idle state and an empty list.
    val chatUiState by viewModel.chatUiStateSF.collectAsState(initial = ChatUIState.Idle)
    val chatMessages by viewModel.chatMessagesSF.collectAsState(initial = listOf())
    val inputState by viewModel.typedInputSF.collectAsStateWithLifecycle()
    val invertHorizontalDirection by viewModel.invertHorizontalDirectionSF.collectAsStateWithLifecycle()
    // The flow reference is remembered so recomposition doesn't hand a new flow to the collector
    // and restart it; null means no snackbar is shown.
    val snackbarMessage by remember { viewModel.snackbarMessagesSF }
        .collectAsStateWithLifecycle(initialValue = null)
    val bottomSheetFeedbackState by viewModel.bottomSheetFeedbackSF
        .collectAsStateWithLifecycle(initialValue = BottomSheetFeedbackState.Dismissed)
    // derivedStateOf notifies readers only when the boolean flips, not on every chatUiState
    // change.
    val isDolphinLoading by remember { derivedStateOf {
        chatUiState == ChatUIState.DolphinLoading } }
    val isChatLoading by remember { derivedStateOf {
        chatUiState == ChatUIState.ChatLoading } }

    // The effect restarts for each new chatUiState value and acts only on ExitRequest.
    LaunchedEffect(key1 = chatUiState) {
        if (chatUiState == ChatUIState.ExitRequest) {
            onBack()
        }
    }

    // Both expanded states open the sheet if it is hidden; every other state hides it if it is
    // visible.
    LaunchedEffect(key1 = bottomSheetFeedbackState) {
        when (bottomSheetFeedbackState) {
            BottomSheetFeedbackState.ExpandedLoading,
            is BottomSheetFeedbackState.ExpandedLoaded -> {
                if (!sheetState.isVisible) {
                    // The animation runs in the composition's scope, not the effect's, so a new
                    // bottomSheetFeedbackState that restarts this effect doesn't cancel a show()
                    // or hide() already under way; show() waits 100 ms first.
                    scope.launch {
                        delay(100)
                        sheetState.show()
                    }
                }
            }
            else -> {
                if (sheetState.isVisible) {
                    scope.launch { sheetState.hide() }
                }
            }
        }
    }

    // Only ChatLoading reaches the holder's loading flag; DolphinLoading is shown as an item
    // inside the list.
    MainContentHolder(
        modifier = Modifier.fillMaxSize(),
        isLoading = isChatLoading,
        message = snackbarMessage,
        topBar = {
            CustomTopBar(
                icon = R.drawable.ic_personal_coach_chat,
                title =  stringResource(R.string.personal_coach_title),
                onBackAction = { viewModel.onUserAction(ChatUserActions.BACK_ACTION) },
                backgroundColor = colorResource(id = R.color.ak_primary_color)
            )
        },
        content = {
            val direction = LocalLayoutDirection.current
            val modifiedDirection = remember { derivedStateOf {
                // LayoutDirection has two entries, so removing the current one leaves its
                // opposite: with the flag set, Ltr becomes Rtl and Rtl becomes Ltr.
                if (invertHorizontalDirection) {
                    LayoutDirection.entries.toMutableList()
                        .apply { remove(direction) }.first()
                } else {
                    direction
                }
            } }
            CompositionLocalProvider(LocalLayoutDirection provides modifiedDirection.value) {
                // The list takes the remaining height through weight(1f), which keeps the input
                // field at the bottom.
                Column(modifier = Modifier
                    .fillMaxHeight()
                    .padding(bottom = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start) {
                    // With reverseLayout, index 0 is drawn at the bottom, next to the input, and
                    // later items stack upward.
                    LazyColumn(modifier = Modifier.weight(1f),
                        state = listState,
                        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 16.dp),
                        reverseLayout = true,
                        verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        // This item is always emitted, even when empty, so it stays at index 0 and
                        // the dot indicator appears at the bottom under the newest message, fading
                        // in and out over 80 ms.
                        item { if (isDolphinLoading) {
                            Box(modifier = Modifier
                                .animateItem(
                                    fadeInSpec = tween(durationMillis = 80),
                                    fadeOutSpec = tween(durationMillis = 80)
                                )
                                .align(alignment = Alignment.Start), contentAlignment = Alignment.CenterStart) {
                                ChatDotLoadingIndicator()
                            }
                        }
                        }
                        // Keying by viewId keeps each row's identity tied to its message when
                        // items are added or reordered.
                        items(
                            items = chatMessages,
                            key = { it.viewId }
                        ) { chatMessage ->
                            when (chatMessage) {
                                is ChatMessage.Sent -> {
                                    // Focus is cleared before each action so the input field no
                                    // longer holds focus while the correction sheet opens or a
                                    // retry is sent.
                                    SenderBubbleView(
                                        modifier = Modifier
                                            .align(alignment = Alignment.End)
                                            .fillMaxWidth(),
                                        message = chatMessage,
                                        onViewFeedbackAction = { uuid ->
                                            localFocusManager.clearFocus()
                                            viewModel.onUserAction(ChatUserActions.SHOW_CORRECTION,
                                                uuid) },
                                        onRetrySend = {
                                            localFocusManager.clearFocus()
                                            viewModel.onUserAction(ChatUserActions.FAILED_RETRY_SEND)
                                        }
                                    )
                                }

                                is ChatMessage.Received -> {
                                    // Received bubbles pass the view model's handler through as is
                                    // and choose their own actions.
                                    ReceiverBubbleView(
                                        modifier = Modifier
                                            .align(alignment = Alignment.Start)
                                            .fillMaxWidth(),
                                        message = chatMessage,
                                        onUserAction = viewModel::onUserAction
                                    )
                                }
                            }
                        }
                    }
                    // The field shows the view model's inputState and sends every edit back to it,
                    // so the typed text lives in the view model; sending clears focus first.
                    ChatInputView(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        hint =  stringResource(R.string.personal_coach_write_message),
                        state = inputState,
                        requester = focusRequester,
                        onTextInput = { viewModel.onUserInputMessageChanged(it) },
                        onSendAction = {
                        localFocusManager.clearFocus()
                        viewModel.onUserAction(ChatUserActions.SEND_MESSAGE)
                    })
                    // Adds a 2 dp gap below the input, inside the Column's 8 dp bottom padding.
                    Spacer(modifier = Modifier.size(2.dp))
                }
            }

            // Bottom Sheet modal
            if (bottomSheetFeedbackState !is BottomSheetFeedbackState.Dismissed) {
                // Swiping the sheet away or tapping outside it sends DISMISS_BOTTOM_SHEET; the
                // sheet leaves composition once the view model reports Dismissed. The insets
                // padding keeps it clear of the system bars and the display cutout.
                ModalBottomSheet(
                    onDismissRequest = { viewModel.onUserAction(ChatUserActions.DISMISS_BOTTOM_SHEET) },
                    modifier = Modifier
                        .windowInsetsPadding(
                            WindowInsets.systemBars.union(WindowInsets.displayCutout)
                        )
                        .fillMaxWidth(),
                    sheetState = sheetState
                ) {
                    // The view receives the full sheet state, which can still be the loading state
                    // while the sheet is open.
                    ChatFeedbackView(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .padding(bottom = 24.dp),
                        state = bottomSheetFeedbackState,
                        onDismiss = { viewModel.onUserAction(ChatUserActions.DISMISS_BOTTOM_SHEET) })
                }
            }
        }
    )

    // Overrides the system back gesture so it goes through the same BACK_ACTION path as the top
    // bar button.
    BackHandler { viewModel.onUserAction(ChatUserActions.BACK_ACTION) }
}

@Preview(showBackground = true, showSystemUi = true)
@Composable
private fun ChatPreview() {
    // The preview draws only an empty themed surface, because ChatView needs a view model.
    DortevoTheme {
    }
}
