/*
 * Shows the password-recovery step where the user enters the emailed code and a new password
 * twice, with every input kept in state owned by PasswordRecoveryViewModel. The composable reads
 * the code, password and confirmation inputs, collects input errors and snackbar messages with
 * lifecycle awareness, and derives the loading, field-enabled and submit-enabled flags from them.
 * These values feed a list of items inside MainContentHolder. Both the top-bar back action and the
 * system back gesture clear the stored username before calling onBackAction.
 */
package de.dortevo.university.mobile.languageapplication.ui.passwordrecovery.destinationviews

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.compose.theme.maxInputViewWidth
import de.dortevo.university.mobile.languageapplication.ui.common.UIState
import de.dortevo.university.mobile.languageapplication.ui.common.composables.MainContentHolder
import de.dortevo.university.mobile.languageapplication.ui.common.composables.SimpleTopBar
import de.dortevo.university.mobile.languageapplication.ui.passwordrecovery.PasswordRecoveryViewModel

// Title item shown at the top of the reset password list
internal val resetPasswordTitleItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = stringResource(R.string.sign_in_forgot_password_reset_password_title),
        style = MaterialTheme.typography.titleMedium
    )
}

@Composable
fun CreateNewPasswordWithCodeView(
    viewModel: PasswordRecoveryViewModel,
    minCodeLength: Int = 10,
    onPasswordRecoverSuccess: (String, String, Int) -> Unit,
    onBackAction: () -> Unit,
) {
    val focusManager = LocalFocusManager.current
    // The view model's own holder is remembered, not a copy, so the inputs here and in the view
    // model stay in step.
    val secretCode = remember { viewModel.emailCodeInputMS }
    val password = remember { viewModel.passwordInputMS }
    val rePassword = remember { viewModel.confirmPasswordInputMS }
    // Until the first emission arrives, the error list is empty, so no errors show on first frame.
    val inputErrorsList = remember { viewModel.inputErrorsListMS }.collectAsStateWithLifecycle(
        initialValue = emptyList()
    )

    // A null initial value means no snackbar message is passed until the flow emits one.
    val snackbarMessage = remember { viewModel.snackbarMessagesSF }
        .collectAsStateWithLifecycle(
            initialValue = null
        )

    // derivedStateOf recomputes the flag only when the loading state read inside it changes.
    val isLoadingState by remember {
        derivedStateOf {
            UIState.isLoading(viewModel.isLoadingStateMS.value)
        }
    }

    // Password inputs are enabled only once the code is longer than minCodeLength
    val passwordFieldsAvailability = remember {
        // Comparison is strictly greater. With the default minCodeLength of 10, a 10-character
        // code keeps the password fields disabled and an 11-character code enables them.
        derivedStateOf { secretCode.value.length > minCodeLength }
    }

    val submitButtonAvailability by remember {
        // Submit also needs both password fields to be non-empty. For example, an 11-character
        // code with an empty confirmation still leaves the button off.
        derivedStateOf { password.value.isNotEmpty() && rePassword.value.isNotEmpty() && secretCode.value.length > minCodeLength }
    }

    // Keyed on viewModel, so this runs once per view model instance rather than on every
    // recomposition.
    LaunchedEffect(viewModel) { viewModel.onSecretCodePasswordInput() }

    MainContentHolder(isLoading = isLoadingState, message = snackbarMessage.value, topBar = {
        SimpleTopBar(
            onBackAction = remember(viewModel,onBackAction) {
                {
                    // The stored username is cleared before navigating back, the same order as in
                    // BackHandler below.
                    viewModel.clearStoredUsername()
                    onBackAction()
                }
            }
        )
    }, content = {
        LazyColumn(
            modifier = Modifier
                .imePadding()
                .then(
                    Modifier
                        .widthIn(max = maxInputViewWidth)
                        .fillMaxWidth()
                ),
            contentPadding = PaddingValues(
                vertical = 24.dp
            ),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.Start
        ) {
            this.item {
                resetPasswordTitleItem()
            }
            this.item {
                // with makes the built item the receiver so its invoke is called inside this lazy
                // item scope.
                with(EmailSentItem(
                    viewModel = viewModel
                )) { invoke() }
            }
            this.item {
                with(EmailCodeItem(
                    viewModel = viewModel,
                    focusManager = focusManager,
                    userCode = secretCode,
                    inputErrors = inputErrorsList
                )) { invoke() }
            }
            this.item {
                // State objects are passed here rather than values, so the item reads them itself.
                with(PasswordInputItem(
                    viewModel = viewModel,
                    focusManager = focusManager,
                    password = password,
                    inputErrors = inputErrorsList,
                    enabledPasswordInputs = passwordFieldsAvailability
                )) { invoke() }
            }
            this.item {
                // Plain values are read here, so this item lambda recomposes whenever the errors
                // or availability flags change.
                ConfirmPasswordInputItem(
                    viewModel = viewModel,
                    focusManager = focusManager,
                    rePassword = rePassword,
                    inputErrorsList = inputErrorsList.value,
                    onPasswordRecoverSuccess = onPasswordRecoverSuccess,
                    passwordFieldsAvailability = passwordFieldsAvailability.value,
                    submitButtonAvailability = submitButtonAvailability
                )
            }
            this.item {
                // Takes the same success callback and submit flag as the confirmation item.
                SubmitNewPasswordItem(
                    viewModel = viewModel,
                    focusManager = focusManager,
                    onPasswordRecoverSuccess = onPasswordRecoverSuccess,
                    submitButtonAvailability = submitButtonAvailability
                )
            }
            this.item {
                ResendCodeItem(viewModel = viewModel)
            }
        }
    })

    // Handles the system back gesture the same way as the top bar's back button.
    BackHandler {
        viewModel.clearStoredUsername()
        onBackAction()
    }
}
