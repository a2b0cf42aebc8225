package de.dortevo.university.consumerkit.slide.common.dialog

/**
 * The side a dialog starts on.
 */
enum class ChatSide {
    LEFT, RIGHT
}
