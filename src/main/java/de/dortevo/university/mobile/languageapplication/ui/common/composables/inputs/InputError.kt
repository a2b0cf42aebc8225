package de.dortevo.university.mobile.languageapplication.ui.common.composables.inputs

import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage

/**
 * Data class representing an input error state.
 * @property inputId The identifier of the input field.
 * @property requestFocus Whether the input should request focus.
 * @property error The error message to display, if any.
 */
data class InputError<T>(
    val inputId: T,
    val requestFocus: Boolean,
    val error: ParameterizedMessage?
)
