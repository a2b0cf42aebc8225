/*
 * List items for the last step of password recovery: the confirm field, the submit button and the
 * resend link. The keyboard's Done action and the submit button take the same path, clearing focus
 * and then calling viewModel.onChangePassword with the caller's success callback. The caller owns
 * the field text and both availability flags, so these items only read them and report edits and
 * taps to the view model.
 */
package de.dortevo.university.mobile.languageapplication.ui.passwordrecovery.destinationviews

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.common.composables.buttons.SolidButton
import de.dortevo.university.mobile.languageapplication.ui.common.composables.inputs.AKPasswordInput
import de.dortevo.university.mobile.languageapplication.ui.common.composables.inputs.InputError
import de.dortevo.university.mobile.languageapplication.ui.passwordrecovery.PasswordRecoveryViewModel

/**
 * Field repeating the new password. Done submits the new password when submit is available.
 */
@Composable
internal fun LazyItemScope.ConfirmPasswordInputItem(
    viewModel: PasswordRecoveryViewModel,
    focusManager: FocusManager,
    rePassword: MutableState<String>,
    inputErrorsList: List<InputError<PasswordRecoveryViewModel.InputFields>>,
    onPasswordRecoverSuccess: (String, String, Int) -> Unit,
    passwordFieldsAvailability: Boolean,
    submitButtonAvailability: Boolean
) {
    // The field shows rePassword.value, which this item never writes; edits go to the view model,
    // and remember(viewModel) keeps the same callback across recompositions until the view model
    // changes.
    AKPasswordInput(
        id = PasswordRecoveryViewModel.InputFields.CONFIRM_PASSWORD,
        modifier = Modifier.fillMaxWidth(),
        label = stringResource(R.string.sign_in_forgot_password_reset_confirm_new_password),
        text = rePassword.value,
        onTextChange = remember(viewModel) { viewModel::confirmPasswordChanged },
        inputErrors = inputErrorsList,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            imeAction = ImeAction.Done
        ),
        enabled = passwordFieldsAvailability,
        keyboardActions = KeyboardActions(
            onDone = {
                focusManager.clearFocus()
                if (submitButtonAvailability) {
                    // Done fires whatever the button's state, so submitButtonAvailability is
                    // checked here; focus is cleared even when nothing is submitted.
                    viewModel.onChangePassword(onPasswordRecoverSuccess)
                }
            }
        )
    )
}

/**
 * Submits the new password with the emailed code.
 */
@Composable
internal fun LazyItemScope.SubmitNewPasswordItem(
    viewModel: PasswordRecoveryViewModel,
    focusManager: FocusManager,
    onPasswordRecoverSuccess: (String, String, Int) -> Unit,
    submitButtonAvailability: Boolean
) {
    // While disabled, the button ignores taps, so onClick needs no availability check of its own.
    SolidButton(
        modifier = Modifier.fillMaxWidth(),
        text = stringResource(R.string.sign_in_forgot_password_reset_submit),
        enabled = submitButtonAvailability,
        onClick = {
            focusManager.clearFocus()
            viewModel.onChangePassword(onPasswordRecoverSuccess)
        }
    )
}

/**
 * Sends a new code; the code and both password fields are emptied.
 */
@Composable
internal fun LazyItemScope.ResendCodeItem(viewModel: PasswordRecoveryViewModel) {
    // Unlike the submit paths, neither focus nor any availability flag is checked before
    // resending.
    TextButton(onClick = { viewModel.resendCode() }) {
        Text(text = stringResource(R.string.sign_in_forgot_password_reset_resend_code))
    }
}
