/*
 * Immutable value holding an event's type, text and vertical position.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer.uitest

data class GameEvent(
    val type: String,
    val text: String,
    val yPosition: Long
)
