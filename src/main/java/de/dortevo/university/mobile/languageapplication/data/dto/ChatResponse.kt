/*
 * Pairs user and assistant message ids with the assistant's message text.
 */
package de.dortevo.university.mobile.languageapplication.data.dto

data class ChatResponse(
    val userMessageId: Long,
    val assistantMessageId: Long,
    val assistantMessage: String
)
