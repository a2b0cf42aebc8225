/*
 * Models chat entries as a sealed hierarchy: received entries hold text parts plus the actions
 * offered on them, and sent entries hold a delivery status and optional feedback. Time defaults to
 * the moment of construction and viewId to a fresh random UUID string, separate from the numeric
 * id. Toggling translation returns a copy, and the shown text is picked from the parts on every
 * read.
 */
package de.dortevo.university.mobile.languageapplication.ui.personalcoach.models

import java.time.LocalDateTime
import java.util.UUID

sealed interface ChatMessage {

    val id: Long
    val time: LocalDateTime
    val viewId: String

    data class Received(
        override val id: Long,
        val data: List<Message>,
        val isShowingTranslation: Boolean = false,
        override val time: LocalDateTime = LocalDateTime.now(),
        val actions: List<ChatUserActions>,
        override val viewId: String = UUID.randomUUID().toString(),
    ) : ChatMessage {
        // With translation on, falls back to the first part when no translation exists
        val message: String
            get() = if (isShowingTranslation) {
                data.firstOrNull { it is Message.Translation }?.message ?: data.first().message
            } else {
                // Without translation, a list with no Normal part throws NoSuchElementException;
                // with translation on, an empty list throws from first().
                data.first { it is Message.Normal }.message
            }

        fun toggleTranslation(): Received {
            // copy keeps id, time and viewId, so the toggled entry keeps its identity and only the
            // flag differs.
            return copy(isShowingTranslation = !isShowingTranslation)
        }

        sealed interface Message {
            val message: String

            data class Normal(
                override val message: String,
            ) : Message

            data class Translation(
                override val message: String
            ) : Message
        }
    }

    data class Sent(
        override val id: Long,
        val message: String,
        val feedback: Feedback?,
        val status: Status,
        override val time: LocalDateTime = LocalDateTime.now(),
        override val viewId: String = UUID.randomUUID().toString(),
    ) : ChatMessage {

        enum class Status {
            SENDING,
            SENT,
            UNDELIVERED
        }
    }

    sealed interface Feedback {
        val id: Long

        data class Positive(
            override val id: Long,
        ) : Feedback

        data class Correction(
            override val id: Long,
        ) : Feedback

        data class CorrectionFull(
            override val id: Long,
            val userMessage: String,
            val correctedMessage: String,
            val reason: String,
        ) : Feedback
    }
}
