/*
 * Renders the emailed-code field of the password recovery list as a text input whose shown value
 * comes from userCode and whose edits go to the view model's onEmailCodeChanged. Errors come from
 * the shared inputErrors state and are passed in together with the EMAILED_CODE id. Pressing Next
 * on the keyboard moves focus to the input below.
 */
package de.dortevo.university.mobile.languageapplication.ui.passwordrecovery.destinationviews

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.common.composables.inputs.AKTextInput
import de.dortevo.university.mobile.languageapplication.ui.common.composables.inputs.InputError
import de.dortevo.university.mobile.languageapplication.ui.passwordrecovery.PasswordRecoveryViewModel

/**
 * userCode is only read here, never written, so the typed text appears only once other code
 * updates that state after onEmailCodeChanged runs.
 */
internal class EmailCodeItem(
    private val viewModel: PasswordRecoveryViewModel,
    private val focusManager: FocusManager,
    private val userCode: MutableState<String>,
    private val inputErrors: State<List<InputError<PasswordRecoveryViewModel.InputFields>>>,
) {

    /**
     * As a LazyItemScope extension it can only be called as lazy list item content; reading
     * userCode.value and inputErrors.value during composition makes this item recompose when
     * either changes.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // remember keyed on viewModel keeps one bound onEmailCodeChanged reference across
        // recompositions, so AKTextInput gets the same callback instance until the view model
        // itself changes.
        AKTextInput(
            inputId = PasswordRecoveryViewModel.InputFields.EMAILED_CODE,
            modifier = Modifier.fillMaxWidth(),
            label = stringResource(R.string.sign_in_forgot_password_reset_enter_reset_code),
            text = userCode.value,
            onTextChange = remember(viewModel) { viewModel::onEmailCodeChanged },
            inputErrors = inputErrors.value,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Next
            ),
            keyboardActions = KeyboardActions(
                onNext = { focusManager.moveFocus(FocusDirection.Down) }
            )
        )
    }
}
