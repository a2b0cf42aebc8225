/*
 * Names the chat screen's exclusive states as singletons: idle, error, two loading kinds, exit
 * request.
 */
package de.dortevo.university.mobile.languageapplication.ui.personalcoach.models

sealed interface ChatUIState {
    data object Idle : ChatUIState

    data object Error : ChatUIState

    data object DolphinLoading : ChatUIState

    data object ChatLoading : ChatUIState

    data object ExitRequest : ChatUIState
}
