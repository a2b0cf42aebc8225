/*
 * Names the user interactions the chat handles; Received messages list which ones they offer.
 */
package de.dortevo.university.mobile.languageapplication.ui.personalcoach.models

enum class ChatUserActions {
    BACK_ACTION,
    SEND_MESSAGE,
    LISTEN,
    TRANSLATION,
    CLOSE_CHAT,
    SHOW_CORRECTION,
    VOICE_MESSAGE,
    DISMISS_BOTTOM_SHEET,
    FAILED_RETRY_SEND
}
