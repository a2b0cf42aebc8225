/*
 * Holds a chat id plus one message's id and text.
 */
package de.dortevo.university.mobile.languageapplication.data.dto

data class StartChatResponse(
    val chatId: Long,
    val messageId: Long,
    val message: String
)
