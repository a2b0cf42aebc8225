/*
 * Describes one snackbar as Compose SnackbarVisuals and adds an alignment, a message kind and
 * optional callbacks. The overridden properties are computed from the fields on every read, so
 * instances made with copy stay consistent.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.composables.snackbar

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarVisuals
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage

data class SnackbarMessage(
    val userMessage: ParameterizedMessage,
    val alignment: Alignment = Alignment.TOP,
    val messageDuration: Duration = Duration.SHORT,
    val type: Type = Type.ERROR,
    override val actionLabel: String? = null,
    val onAction: (() -> Unit)? = null,
    val onDismiss: (() -> Unit)? = null,
) : SnackbarVisuals {

    /**
     * True only when an onDismiss callback is present; messages built by MessageSpotsAdapter never
     * set one.
     */
    override val withDismissAction: Boolean
        get() = onDismiss != null

    override val message: String
        get() = userMessage.message

    /**
     * Maps the app's three durations to Compose's; for example, PERMANENT becomes Indefinite,
     * which the snackbar host does not time out.
     */
    override val duration: SnackbarDuration
        get() = when (messageDuration) {
            Duration.SHORT -> SnackbarDuration.Short
            Duration.LONG -> SnackbarDuration.Long
            Duration.PERMANENT -> SnackbarDuration.Indefinite
        }

    enum class Alignment {
        TOP,
        BOTTOM
    }

    enum class Duration {
        SHORT,
        LONG,
        PERMANENT
    }

    enum class Type {
        SUCCESS_CELEBRATION,
        SUCCESS,
        ERROR,
        WARNING,
        INFO
    }
}
