/*
 * Contract for receiving whether the current content unit has been completed.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer.navigation

interface CompletableContentUnit {
    fun setCompleted(completed: Boolean)
}
