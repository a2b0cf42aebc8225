/*
 * Runs a chat with a coach service. It loads the active user, starts a chat, sends typed messages,
 * and adds correctness feedback, corrections and translations to them. Every message lives in
 * messagesQueue, newest first, and each change is republished as a list snapshot through
 * chatMessagesSF; screen states, the feedback bottom sheet and the input field each have their own
 * flow. Rx results are handed to the base class's subscription, and UI events are emitted on
 * viewModelScope. initializeChat must run first, because it stores the user, language and chapter
 * that every later call depends on.
 */
package de.dortevo.university.mobile.languageapplication.ui.personalcoach

import androidx.lifecycle.viewModelScope
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.data.tools.Languages
import de.dortevo.university.mobile.languageapplication.management.personalcoach.PersonalCoachManager
import de.dortevo.university.mobile.languageapplication.observable.exceptions.ChatLimitReachedException
import de.dortevo.university.mobile.languageapplication.observable.personalcoach.PersonalCoachObservable
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable
import de.dortevo.university.mobile.languageapplication.ui.BaseComposeViewModel
import de.dortevo.university.mobile.languageapplication.ui.personalcoach.models.BottomSheetFeedbackState
import de.dortevo.university.mobile.languageapplication.ui.personalcoach.models.ChatInputState
import de.dortevo.university.mobile.languageapplication.ui.personalcoach.models.ChatInputState.Companion.onTextChanged
import de.dortevo.university.mobile.languageapplication.ui.personalcoach.models.ChatMessage
import de.dortevo.university.mobile.languageapplication.ui.personalcoach.models.ChatUIState
import de.dortevo.university.mobile.languageapplication.ui.personalcoach.models.ChatUserActions
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Maybe

import java.time.LocalDateTime
import java.util.LinkedList
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import org.jalvavo.instancefactory.Fi

import timber.log.Timber

/**
 * Keeps its chat across screen recreation: initializeChat does nothing further while
 * chatMessagesMSF already holds messages.
 */
class PersonalCoachViewModel : BaseComposeViewModel() {
    companion object {
        /**
         * Temporary id of a sent message until the server returns its real id. A failed send keeps
         * this id, so several entries can carry it at once.
         */
        private const val SENT_PENDING_STATUS_ID = -1L

        /**
         * Returns the first Sent message with the id. Because push inserts at the head, this is
         * the newest one when ids repeat, as several pending -1 entries can.
         */
        internal fun LinkedList<ChatMessage>.sentMessageWithId(id: Long): ChatMessage.Sent? {
            return filterIsInstance<ChatMessage.Sent>().firstOrNull { it.id == id }
        }

        /**
         * Does the same lookup for Received messages; a Sent message with the same id is skipped
         * by the type filter.
         */
        private fun LinkedList<ChatMessage>.receivedMessageWithId(id: Long): ChatMessage.Received? {
            return filterIsInstance<ChatMessage.Received>().firstOrNull { it.id == id }
        }

        /**
         * Matches on id alone, not on type, so the first element of either kind with that id wins;
         * returns -1 when none matches.
         */
        private fun LinkedList<ChatMessage>.indexOfMessage(message: ChatMessage): Int {
            return indexOfFirst { it.id == message.id }
        }
    }

    private val personalCoachManager = Fi.get(PersonalCoachManager::class.java)

    private val chatObservable = Fi.get(PersonalCoachObservable::class.java)
    private val userObservable = Fi.get(UserObservable::class.java)

    /**
     * Set once fetchActive succeeds. While it is null, beginChat, sending, translation and
     * corrections do nothing.
     */
    private var user: User? = null

    /**
     * Set from the startChat response and passed to every send; it stays 0 until then. chapterId
     * below is used only to start the chat.
     */
    private var chatId = 0L
    private var chapterId = 0L

    /**
     * Each assignment of true runs onLimitReached, even when the flag is already true, so the
     * warning is shown again. Nothing here sets it back to false.
     */
    private var isChatLimitReached: Boolean = false
        set(value) {
            field = value
            if (value) {
                onLimitReached()
            }
        }

    /**
     * Holds all messages with the newest at index 0, because additions use push. It is mutated in
     * place and then copied to chatMessagesMSF by updateUIMessageViews.
     */
    internal val messagesQueue: LinkedList<ChatMessage> = LinkedList()
    /**
     * Lists the actions attached to each new Received message. Each message gets a copy via
     * toList, so removing TRANSLATION later leaves earlier messages unchanged.
     */
    internal val receivedMessageActions: MutableList<ChatUserActions> =
        mutableListOf(ChatUserActions.TRANSLATION)

    private var languageCode: String = ""

    /**
     * Snapshot of messagesQueue for the UI. An empty list means no chat has started, which is what
     * initializeChat tests.
     */
    private val chatMessagesMSF = MutableStateFlow<List<ChatMessage>>(listOf())
    val chatMessagesSF = chatMessagesMSF.asStateFlow()

    /**
     * Has no replay, so a state emitted while nothing collects is not delivered later.
     */
    private val chatUiStateMSF = MutableSharedFlow<ChatUIState>()
    val chatUiStateSF = chatUiStateMSF.asSharedFlow()

    /**
     * Replays the last state so that BACK_ACTION can read replayCache to tell whether the sheet is
     * open.
     */
    private val bottomSheetFeedbackMSF = MutableSharedFlow<BottomSheetFeedbackState>(replay = 1)
    val bottomSheetFeedbackSF = bottomSheetFeedbackMSF.asSharedFlow()

    /**
     * Holds true until the user is loaded; after that the value comes from
     * shouldInvertHorizontalDirection.
     */
    private val invertHorizontalDirectionMSF = MutableStateFlow(true)
    val invertHorizontalDirectionSF = invertHorizontalDirectionMSF.asStateFlow()

    /**
     * Starts with the input disabled; beginChat enables it only after it receives the opening
     * message.
     */
    private val typedInputMSF = MutableStateFlow(
        ChatInputState(input = "", sendEnabled = false, textInputEnabled = false, maxInputLength = 255)
    )
    val typedInputSF = typedInputMSF.asStateFlow()

    fun getHasConfiguredPersonalCoachNotifications(): Boolean {
        return personalCoachManager.notificationConfiguration.enabled
    }

    /**
     * Starts a chat only while no message has been published and the limit has not been hit. With
     * messages already present it does nothing, and after the limit it only re-applies the limit
     * state. It shows the loading state, fetches the active user, adjusts actions and text
     * direction, then calls beginChat.
     */
    fun initializeChat(
        languageCode: String,
        chapterId: Long,
    ) {
        if (chatMessagesMSF.value.isEmpty() && !isChatLimitReached) {
            this.languageCode = languageCode
            this.chapterId = chapterId
            setChatUIState(ChatUIState.DolphinLoading)
            userObservable
                .fetchActive()
                .subscribe({ user ->
                    this.user = user
                    // Lowercases both sides, so "DE" and "de" count as one language and new
                    // messages lose the translation action.
                    val uiLanguage = user.preferences.language.lowercase()
                    val courseLanguageCode = languageCode.lowercase()
                    if (uiLanguage == courseLanguageCode) {
                        receivedMessageActions.remove(ChatUserActions.TRANSLATION)
                    }
                    // Raw strings go in here, so the equality test inside is case-sensitive,
                    // unlike the check above.
                    invertHorizontalDirectionMSF.update {
                        shouldInvertHorizontalDirection(user.preferences.language, languageCode)
                    }
                    beginChat()
                }, { throwable ->
                    Timber.d(throwable)
                    // A failure to fetch the user skips handleLimitReachedError, so this path
                    // never sets the limit flag.
                    setChatUIState(ChatUIState.Error)
                    messages.top.error.onNext(ParameterizedMessage(R.string.unexpected_error))
                }).also {
                    subscription(it)
                }
        } else if (isChatLimitReached) {
            onLimitReached()
        }
    }

    /**
     * Delegates to ChatInputState.onTextChanged, which derives the new input state from the text.
     */
    fun onUserInputMessageChanged(message: String) {
        typedInputMSF.update { oldState ->
            oldState.onTextChanged(message)
        }
    }

    /**
     * Dispatches UI events. messageId is used only by TRANSLATION and SHOW_CORRECTION, and a null
     * or unknown id makes them do nothing.
     */
    fun onUserAction(
        action: ChatUserActions,
        messageId: Long? = null,
    ) {
        when (action) {
            ChatUserActions.SEND_MESSAGE -> {
                // Sends the text held in the input state, not a string passed in.
                sendMessage(typedInputMSF.value.input)
            }
            ChatUserActions.LISTEN -> {
            }

            ChatUserActions.TRANSLATION -> {
                messageId
                    ?.let {
                        messagesQueue.receivedMessageWithId(it)
                    }?.also {
                        doTranslateMessage(it)
                    }
            }
            ChatUserActions.VOICE_MESSAGE -> {
            }
            ChatUserActions.SHOW_CORRECTION -> {
                messageId
                    ?.let {
                        messagesQueue.sentMessageWithId(it)
                    }?.also {
                        getMessageFeedback(it)
                    }
            }

            ChatUserActions.CLOSE_CHAT -> {
                setChatUIState(ChatUIState.ExitRequest)
            }

            ChatUserActions.DISMISS_BOTTOM_SHEET -> {
                dismissBottomSheet()
            }

            // An empty replay cache or Dismissed means no sheet is showing, so back requests exit.
            // Any other sheet state is closed first instead.
            ChatUserActions.BACK_ACTION -> {
                if (bottomSheetFeedbackMSF.replayCache.lastOrNull()
                        .let { it != null && it != BottomSheetFeedbackState.Dismissed }
                ) {
                    dismissBottomSheet()
                } else {
                    setChatUIState(ChatUIState.ExitRequest)
                }
            }

            // Re-sends the message still carrying the pending id.
            ChatUserActions.FAILED_RETRY_SEND -> {
                doResendFailed()
            }
        }
    }

    /**
     * Clears the queue and requests a new chat. The response supplies chatId and the coach's
     * opening message, which becomes the only entry. On failure the input stays disabled; without
     * a user nothing happens.
     */
    private fun beginChat() {
        messagesQueue.clear()
        user?.also { user ->
            chatObservable
                .startChat(user, languageCode, chapterId)
                .subscribe({ response ->
                    this.chatId = response.chatId
                    messagesQueue.push(
                        ChatMessage.Received(
                            id = response.messageId,
                            data = listOf(ChatMessage.Received.Message.Normal(response.message)),
                            actions = receivedMessageActions.toList()
                        )
                    )
                    updateUIMessageViews()
                    setChatUIState(ChatUIState.Idle)
                    setTextInputEnabled(true)
                }, { error ->
                    setChatUIState(ChatUIState.Error)
                    handleLimitReachedError(error)
                    setTextInputEnabled(false)
                })
                .also {
                    subscription(it)
                }
        }
    }

    /**
     * Only Correction and CorrectionFull feedback open the sheet; Positive or null feedback does
     * nothing. A Correction holds just an id, so the full text is fetched once and stored on the
     * message as CorrectionFull, and later taps show it without a request.
     */
    private fun getMessageFeedback(message: ChatMessage.Sent) {
        user?.also { user ->
            val feedbackWithId = message.feedback
            if (feedbackWithId is ChatMessage.Feedback.Correction) {
                // Opens the sheet in its loading state before the request.
                showBottomSheetWhileFetchingData()
                // Delays a successful result by 700 ms, so the loading sheet stays visible at
                // least that long after the response arrives.
                chatObservable
                    .getMessageCorrection(user, feedbackWithId.id)
                    .delay(700, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->
                        setChatUIState(ChatUIState.Idle)
                        messagesQueue.updateSentMessage(
                            message.copy(
                                feedback = ChatMessage.Feedback.CorrectionFull(
                                    id = feedbackWithId.id,
                                    userMessage = message.message,
                                    correctedMessage = response.correctedMessage,
                                    reason = response.explanation
                                )
                            )
                        )
                        // Reads the message back from the queue by id, so it sees the
                        // CorrectionFull just stored.
                        showBottomSheetCorrectionForMessage(message.id)
                    }, { error ->
                        setChatUIState(ChatUIState.Error)
                        handleLimitReachedError(error)
                        // On failure the loading sheet is closed along with the error handling.
                        dismissBottomSheet()
                    })
                    .also {
                        subscription(it)
                    }
            } else if (feedbackWithId is ChatMessage.Feedback.CorrectionFull) {
                showBottomSheetCorrectionForMessage(message.id)
            }
        }
    }

    /**
     * The data list holds the original Normal text first. With exactly one entry no translation
     * exists yet, so one is fetched and appended; with more entries the existing one is toggled
     * through toggleTranslation without a request.
     */
    private fun doTranslateMessage(message: ChatMessage.Received) {
        user?.also { user ->
            if (message.data.size == 1) {
                setChatUIState(ChatUIState.ChatLoading)
                chatObservable
                    .translateMessage(user = user, messageId = message.id)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->
                        setChatUIState(ChatUIState.Idle)
                        // Looks the message up again because the queue may have changed during the
                        // request. If the message is gone, the translation is dropped.
                        messagesQueue.receivedMessageWithId(message.id)?.also { freshMessage ->
                            messagesQueue.updateReceivedMessage(
                                freshMessage.copy(
                                    data = freshMessage.data.plus(
                                        ChatMessage.Received.Message.Translation(message = response.translation)
                                    ),
                                    isShowingTranslation = true
                                )
                            )
                        }
                    }, { error ->
                        setChatUIState(ChatUIState.Error)
                        handleLimitReachedError(error)
                    })
                    .also {
                        subscription(it)
                    }
            } else {
                messagesQueue.updateReceivedMessage(message.toggleTranslation())
            }
        }
    }

    private fun doResendFailed() {
        // The pending id can occur several times; indexOfLast on a newest-first list picks the
        // oldest. That entry is removed, then sent again as a new entry at the head.
        val indexOfMessage = messagesQueue.indexOfLast { it.id == SENT_PENDING_STATUS_ID }
        val message = messagesQueue[indexOfMessage] as ChatMessage.Sent
        messagesQueue.remove(message)
        sendMessage(message.message)
    }

    /**
     * Clears the input, shows loading, and runs doSendMessage; only the coach's Received reply
     * reaches the success branch, which pushes it.
     */
    private fun sendMessage(message: String) {
        onUserInputMessageChanged("")
        setChatUIState(ChatUIState.DolphinLoading)
        doSendMessage(chatId, message)
            .subscribe({ message ->
                messagesQueue.push(message)
                updateUIMessageViews()
                setChatUIState(ChatUIState.Idle)
                // Once the limit is reached, the input stays disabled even though this send
                // succeeded.
                if (!isChatLimitReached) {
                    typedInputMSF.update { it.copy(textInputEnabled = true) }
                }
            }, {
                Timber.d(it)
                setChatUIState(ChatUIState.Error)
                // Handles the limit case as well, and disables and clears the input after any send
                // error.
                handleLimitReachedError(it)
                setTextInputEnabled(false)
            })
            .also {
                subscription(it)
            }
    }

    /**
     * Pushes and shows the pending message immediately, before anything subscribes, then returns
     * the pipeline. Trace: [G] becomes [P(-1), G]; when the server assigns userMessageId 42 it
     * becomes [S42, G]; sendMessage then pushes reply R, giving [R, S42, G]. Without a user it
     * returns an empty Maybe and pushes nothing.
     */
    private fun doSendMessage(
        chatId: Long,
        message: String,
    ): Maybe<ChatMessage> {
        return user?.let { user ->
            messagesQueue.push(
                ChatMessage.Sent(
                    id = SENT_PENDING_STATUS_ID,
                    message = message,
                    feedback = null,
                    status = ChatMessage.Sent.Status.SENDING,
                    time = LocalDateTime.now(),
                )
            )
            updateUIMessageViews()
            // The send result is delayed 250 ms and observed on the main thread, where the queue
            // changes below run.
            chatObservable
                .sendMessage(user, chatId, message)
                .delay(250, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { throwable ->
                    messagesQueue.sentMessageWithId(SENT_PENDING_STATUS_ID)?.let {
                        // On a send failure the pending entry keeps id -1 and is marked SENT if
                        // the limit caused it, otherwise UNDELIVERED. The error still reaches
                        // sendMessage.
                        messagesQueue.updateSentMessage(
                            it.copy(
                                feedback = null,
                                status = if (throwable is ChatLimitReachedException) {
                                    ChatMessage.Sent.Status.SENT
                                } else {
                                    ChatMessage.Sent.Status.UNDELIVERED
                                },
                            )
                        )
                    }
                }.flatMap { response ->
                    messagesQueue.sentMessageWithId(SENT_PENDING_STATUS_ID)?.let { sentMessage ->
                        messagesQueue.indexOfMessage(sentMessage).also { index ->
                            messagesQueue[index] = sentMessage.copy(
                                id = response.userMessageId,
                                feedback = null,
                                status = ChatMessage.Sent.Status.SENT
                            )
                            updateUIMessageViews()
                        }
                    } ?: return@flatMap Maybe.empty<ChatMessage.Received>()
                    // Runs only if the pending entry was found and renamed above; otherwise the
                    // stream completes empty and no reply is added. The correctness check uses the
                    // server id.
                    chatObservable
                        .isMessageCorrect(user, response.userMessageId)
                        .delay(200, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .flatMap {
                            // Stores Positive or Correction feedback with correctionId; a
                            // Correction later lets SHOW_CORRECTION fetch the details.
                            messagesQueue.sentMessageWithId(response.userMessageId)?.let { sentMessage ->
                                messagesQueue.updateSentMessage(
                                    message = sentMessage.copy(
                                        feedback = if (it.correct) {
                                            ChatMessage.Feedback.Positive(it.correctionId)
                                        } else {
                                            ChatMessage.Feedback.Correction(it.correctionId)
                                        }
                                    )
                                )
                            }
                            // Builds the reply from the send response, not from the check.
                            Maybe.just(
                                ChatMessage.Received(
                                    id = response.assistantMessageId,
                                    data = listOf(ChatMessage.Received.Message.Normal(response.assistantMessage)),
                                    actions = receivedMessageActions.toList()
                                )
                            )
                        }.onErrorReturn { throwable ->
                            handleLimitReachedError(throwable, true)
                            // A failed check still yields the reply. Passing true means only a
                            // limit error is acted on; other errors are just logged, and the sent
                            // message keeps null feedback.
                            ChatMessage.Received(
                                id = response.assistantMessageId,
                                data = listOf(ChatMessage.Received.Message.Normal(response.assistantMessage)),
                                actions = receivedMessageActions.toList()
                            )
                        }
                }
        } ?: Maybe.empty()
    }

    /**
     * Logs the error. A ChatLimitReachedException sets the limit flag and so triggers
     * onLimitReached; any other error shows the generic message unless onlyLimitReachedError is
     * true.
     */
    private fun handleLimitReachedError(
        error: Throwable,
        onlyLimitReachedError: Boolean = false,
    ) {
        Timber.d(error)
        when (error) {
            is ChatLimitReachedException -> {
                isChatLimitReached = true
            }

            else -> {
                if (!onlyLimitReachedError) {
                    messages.top.error.onNext(ParameterizedMessage(R.string.unexpected_error))
                }
            }
        }
    }

    private fun dismissBottomSheet() {
        viewModelScope.launch {
            bottomSheetFeedbackMSF.emit(BottomSheetFeedbackState.Dismissed)
        }
    }

    private fun showBottomSheetWhileFetchingData() {
        viewModelScope.launch {
            bottomSheetFeedbackMSF.emit(BottomSheetFeedbackState.ExpandedLoading)
        }
    }

    /**
     * Each call launches its own coroutine on viewModelScope to emit.
     */
    private fun setChatUIState(state: ChatUIState) {
        viewModelScope.launch {
            chatUiStateMSF.emit(state)
        }
    }

    /**
     * Dismisses the sheet instead when the message is missing or its feedback is not
     * CorrectionFull, so a loading sheet does not stay open.
     */
    private fun showBottomSheetCorrectionForMessage(id: Long) {
        viewModelScope.launch {
            (messagesQueue.sentMessageWithId(id)?.feedback as? ChatMessage.Feedback.CorrectionFull)
                ?.let {
                    bottomSheetFeedbackMSF.emit(BottomSheetFeedbackState.ExpandedLoaded(feedback = it))
                } ?: run { dismissBottomSheet() }
        }
    }

    /**
     * Copies the queue into a separate list, newest first, for collectors.
     */
    private fun updateUIMessageViews() {
        chatMessagesMSF.update { messagesQueue.toList() }
    }

    /**
     * Clears the text as well as setting the enabled flag.
     */
    private fun setTextInputEnabled(enabled: Boolean) {
        typedInputMSF.update { oldState ->
            oldState
                .onTextChanged("")
                .copy(textInputEnabled = enabled)
        }
    }

    /**
     * Identical codes never invert. Otherwise inversion applies when Languages reports either the
     * UI language or the course language as right-to-left.
     */
    private fun shouldInvertHorizontalDirection(
        uiLanguage: String,
        codeLanguage: String,
    ): Boolean {
        if (uiLanguage == codeLanguage) {
            return false
        }
        return Languages.isRTLUILanguage(uiLanguage) ||
                Languages.isRTLCourseLanguage(codeLanguage)
    }

    /**
     * Locks the chat: it disables and clears the input, sets the Error state, and shows an
     * indefinite warning.
     */
    private fun onLimitReached() {
        setTextInputEnabled(false)
        setChatUIState(ChatUIState.Error)
        onUserInputMessageChanged("")
        messages.top.warningIndefinite.onNext(ParameterizedMessage(R.string.personal_coach_limit_reached_message))
    }

    /**
     * Replaces the element with the same id and republishes; when no element matches, nothing
     * changes. It is a member extension because it needs updateUIMessageViews.
     */
    internal fun LinkedList<ChatMessage>.updateSentMessage(message: ChatMessage.Sent) {
        val index = indexOfMessage(message)
        if (index != -1) {
            this[index] = message
            updateUIMessageViews()
        }
    }

    /**
     * Applies the same replacement to Received messages.
     */
    private fun LinkedList<ChatMessage>.updateReceivedMessage(message: ChatMessage.Received) {
        val index = indexOfMessage(message)
        if (index != -1) {
            this[index] = message
            updateUIMessageViews()
        }
    }
}
