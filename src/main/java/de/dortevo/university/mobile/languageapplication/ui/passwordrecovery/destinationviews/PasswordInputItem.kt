/*
 * Renders the new-password field of the password recovery list through AKPasswordInput. The
 * password state, the shared inputErrors list and an enabled flag feed the field, and edits go to
 * the view model's onPasswordChanged. The item only reads these State holders and leaves writing
 * them to other code. Pressing Next on the keyboard moves focus to the input below.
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
import de.dortevo.university.mobile.languageapplication.ui.common.composables.inputs.AKPasswordInput
import de.dortevo.university.mobile.languageapplication.ui.common.composables.inputs.InputError
import de.dortevo.university.mobile.languageapplication.ui.passwordrecovery.PasswordRecoveryViewModel

/**
 * Because enabledPasswordInputs is a State, flipping it switches the field between editable and
 * disabled through recomposition, without building a new item.
 */
internal class PasswordInputItem(
    private val viewModel: PasswordRecoveryViewModel,
    private val focusManager: FocusManager,
    private val password: MutableState<String>,
    private val inputErrors: State<List<InputError<PasswordRecoveryViewModel.InputFields>>>,
    private val enabledPasswordInputs: State<Boolean>
) {

    /**
     * As a LazyItemScope extension this can only be called as lazy list item content; all three
     * state values are read during composition, so a change to any of them recomposes this item.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // The NEW_PASSWORD id names this field alongside the errors passed in; remember(viewModel)
        // keeps one bound onPasswordChanged reference, so the callback instance stays the same
        // across recompositions.
        AKPasswordInput(
            id = PasswordRecoveryViewModel.InputFields.NEW_PASSWORD,
            modifier = Modifier.fillMaxWidth(),
            label = stringResource(R.string.sign_in_forgot_password_reset_choose_new_password),
            text = password.value,
            onTextChange = remember(viewModel) { viewModel::onPasswordChanged },
            inputErrors = inputErrors.value,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Next
            ),
            enabled = enabledPasswordInputs.value,
            keyboardActions = KeyboardActions(
                onNext = { focusManager.moveFocus(FocusDirection.Down) }
            )
        )
    }
}
