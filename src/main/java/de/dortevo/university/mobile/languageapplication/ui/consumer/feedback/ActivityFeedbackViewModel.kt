/*
 * Drives a self-closing feedback dialog and sends the user's rating. initialize stores the ids and
 * starts a countdown. The UI sends FeedbackUserIntent values to onFeedbackIntent, which moves
 * uiStateSF between states and calls submitFeedback, which forwards the rating to
 * UserFeedbackManager. Both ways of closing set the state to Dismissed first and, after the
 * animation wait, emit DismissedFeedback on uiActionSF. dismissJob is the shared handle that lets
 * a user choice cancel the automatic close.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer.feedback

import android.content.Context
import androidx.lifecycle.viewModelScope
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext
import de.dortevo.university.mobile.languageapplication.management.UserFeedbackManager
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.jalvavo.instancefactory.Fi

/**
 * The manager and the context come from Fi.get unless passed in; the context is held through a
 * WeakReference, so a later string lookup may find it gone.
 */
class ActivityFeedbackViewModel(
    private val feedbackManager: UserFeedbackManager =
        Fi.get(UserFeedbackManager::class.java),
    private val context: WeakReference<Context> =
        WeakReference(Fi.get(ApplicationContext::class.java))
) : BaseViewModel() {
    companion object {
        /**
         * Milliseconds between hiding the dialog and emitting DismissedFeedback.
         */
        const val ANIMATION_DURATION = 400
        /**
         * Milliseconds the dialog stays open with no choice before closing itself; with the
         * animation wait, the event comes 3000 + 400 = 3400 ms after initialize.
         */
        private const val DIALOG_DURATION = 3000
    }

    // one time events flow from view model to composable
    private val uiActionMSF = MutableSharedFlow<FeedbackUIAction>()
    /**
     * No replay: the dismissed event waits until something collects before it is emitted.
     */
    val uiActionSF: SharedFlow<FeedbackUIAction> = uiActionMSF.asSharedFlow()

    // ui state flow
    private val uiStateMSF = MutableStateFlow<FeedbackUIState>(FeedbackUIState.Dismissed)
    val uiStateSF: StateFlow<FeedbackUIState> = uiStateMSF.asStateFlow()

    private val userInputMSF = MutableStateFlow("")
    val userInputSF: StateFlow<String> = userInputMSF.asStateFlow()

    private val feedbackSelectionMSF = MutableStateFlow<FeedbackUIState.Selection?>(null)
    val feedbackSelectionSF: StateFlow<FeedbackUIState.Selection?> = feedbackSelectionMSF.asStateFlow()

    /**
     * Set only by initialize and read by submitFeedback; they keep these defaults if an intent
     * arrives first.
     */
    private var countryCode: String = ""
    private var contentUnitId: Long = 0
    private var userId: String = ""

    /**
     * Handle to the countdown, so a user choice can stop the automatic close.
     */
    private var dismissJob: Job? = null

    fun initialize(country: String,
                   contentUnitId: Long,
                   userId: String) {
        // Calls while the dialog is showing are ignored, so the ids are not overwritten and no
        // second countdown starts.
        if (uiStateMSF.value == FeedbackUIState.Dismissed) {
            this.countryCode = country
            this.contentUnitId = contentUnitId
            this.userId = userId

            uiStateMSF.update { _ -> FeedbackUIState.FeedbackSelection }

            // count down to dismiss
            startDismissCountdown()
        }
    }

    fun onFeedbackIntent(action: FeedbackUserIntent) {
        // Handles user interactions from the UI
        viewModelScope.launch {
            when (action) {
                is FeedbackUserIntent.OnFeedbackSelected -> {
                    // reset dismiss job
                    when (action.feedbackType) {
                        // Positive sends at once with no text or reason, shows the confirmation
                        // for 1000 ms, then closes; the close event follows 400 ms later.
                        FeedbackType.POSITIVE -> {
                            // set state for positive selection
                            uiStateMSF.update { _ -> FeedbackUIState.FeedbackPositiveSelected }
                            // submit positive feedback
                            stopDismissCountdown()
                            submitFeedback(action.feedbackType, null, null)
                            // show sign for 1s followed by dismissing
                            delay(1000)
                            dismissFeedbackDialog()
                        }

                        // Negative only stops the countdown, so the dialog stays open until back
                        // or submit.
                        FeedbackType.NEGATIVE -> {
                            // show selections / input UI
                            stopDismissCountdown()
                            uiStateMSF.update { _ -> FeedbackUIState.NegativeFeedbackInput() }
                        }
                    }
                }

                is FeedbackUserIntent.OnNegativeFeedbackSelection -> {
                    feedbackSelectionMSF.value = action.selection
                }

                is FeedbackUserIntent.OnNegativeFeedbackTextChanged -> {
                    userInputMSF.value = action.feedback
                }

                FeedbackUserIntent.OnNegativeFeedbackBackAction -> {
                    dismissFeedbackDialog()
                }

                // Empty text is sent as null: "" becomes null, while "too long" is passed as
                // typed.
                FeedbackUserIntent.OnNegativeFeedbackSubmitAction -> {
                    submitFeedback(
                        FeedbackType.NEGATIVE,
                        userInputMSF.value.ifEmpty { null },
                        feedbackSelectionMSF.value
                    )
                    dismissFeedbackDialog()
                }
            }
        }
    }

    /**
     * Hides the dialog at once, then emits the event after delay ms (400 by default), once a
     * collector is present.
     */
    private fun dismissFeedbackDialog(delay: Long = ANIMATION_DURATION.toLong()) {
        viewModelScope.launch(Dispatchers.Default) {
            // hide the dialog
            uiStateMSF.update { _ -> FeedbackUIState.Dismissed }
            // delay for configured dismiss amount of time, emit dismissed on completion
            delay(delay)
            uiActionMSF.subscriptionCount.first { it > 0 }
            uiActionMSF.emit(FeedbackUIAction.DismissedFeedback)
        }
    }

    /**
     * Runs on Dispatchers.Default in viewModelScope; cancelling it during either delay stops both
     * the state change and the event.
     */
    private fun startDismissCountdown() {
        dismissJob = viewModelScope.launch(Dispatchers.Default){
            // delay for configured dismiss amount of time, emit dismissed on completion
            delay(DIALOG_DURATION.toLong())
            // hide the dialog
            uiStateMSF.update { _ -> FeedbackUIState.Dismissed }
            // delay for configured dismiss amount of time, emit dismissed on completion
            delay(ANIMATION_DURATION.toLong())
            uiActionMSF.subscriptionCount.first { it > 0 }
            uiActionMSF.emit(FeedbackUIAction.DismissedFeedback)
        }
    }

    private fun stopDismissCountdown() {
        dismissJob?.cancel()
        dismissJob = null
    }

    private fun submitFeedback(
        type: FeedbackType,
        userInput: String?,
        selection: FeedbackUIState.Selection?
    ) {
        // A selection becomes the text of its label resource; no selection, or a context that is
        // gone, yields "", which ifEmpty turns into null.
        val selectionReason = selection?.let {
            context.get()?.getString(it.label).orEmpty()
        }.orEmpty()

        // Typed text is forwarded only for NEGATIVE; for POSITIVE, typedFeedback is null.
        feedbackManager.activityFeedback(
            userId,
            type = type,
            contentUnitId = contentUnitId,
            typedFeedback = if (type == FeedbackType.NEGATIVE) userInput else null,
            feedbackSelection = selectionReason.ifEmpty { null },
        )
    }
}
