/*
 * Models the auto-progression overlay as either dismissed or loaded, where a loaded countdown
 * starts paused at ten seconds with the close button hidden.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer.autoplay

sealed interface AutoProgressionUIState {
    data object Dismissed : AutoProgressionUIState
    data class Loaded(
        val title: String,
        val chapter: String,
        val keywords: String,
        val imageUri: String?,
        val expirationTimeSeconds: Int = 10,
        val isCountdownPaused: Boolean = true,
        val closeButtonVisible: Boolean = false,
    ) : AutoProgressionUIState

    companion object {
        /**
         * Blank text, no image, and every countdown default.
         */
        val EmptyLoaded = Loaded("", "", "", null)
    }
}
