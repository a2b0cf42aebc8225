/*
 * Defines the fixed set of password recovery navigation destinations as serializable data objects,
 * each carrying its own route string in destination.
 */
package de.dortevo.university.mobile.languageapplication.ui.passwordrecovery.navigation

import kotlinx.serialization.Serializable

/**
 * Each subclass is also marked Serializable, so kotlinx.serialization can encode and decode any
 * destination through this sealed parent type.
 */
@Serializable
sealed class PasswordRecoveryDestinations(val destination: String) {
    override fun toString(): String {
        return destination
    }

    @Serializable
    data object LessonVerificationInput : PasswordRecoveryDestinations("lesson_data_input")

    @Serializable
    data object LessonVerificationError : PasswordRecoveryDestinations("lesson_data_error")

    @Serializable
    data object CreateNewPasswordWithEmailCodeInput : PasswordRecoveryDestinations("create_new_password_w_email_code_input")

    @Serializable
    data object UsernameInput : PasswordRecoveryDestinations("uname_input")
}
