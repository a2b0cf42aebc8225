/*
 * Shows the first step of password recovery, where the user enters a username and submits it. The
 * view model's answer decides which screen comes next. Screen state is read from the view model's
 * states and flows, and text edits go back through onUsernameChanged. The keyboard Done action and
 * the submit button run the same submit path. The caller supplies the navigation lambdas for both
 * outcomes and for going back.
 */
package de.dortevo.university.mobile.languageapplication.ui.passwordrecovery.destinationviews

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.compose.theme.maxInputViewWidth
import de.dortevo.university.mobile.languageapplication.ui.common.UIState
import de.dortevo.university.mobile.languageapplication.ui.common.composables.MainContentHolder
import de.dortevo.university.mobile.languageapplication.ui.common.composables.SimpleTopBar
import de.dortevo.university.mobile.languageapplication.ui.common.composables.buttons.SolidButton
import de.dortevo.university.mobile.languageapplication.ui.common.composables.inputs.AKTextInput
import de.dortevo.university.mobile.languageapplication.ui.passwordrecovery.PasswordRecoveryViewModel

@Composable
fun UsernameInputView(
    viewModel: PasswordRecoveryViewModel,
    navigateToEmailCodePasswordReset: () -> Unit,
    navigateToLessonValidation: () -> Unit,
    onBackAction: () -> Unit,
) {
    val focusManager = LocalFocusManager.current
    // usernameInputMS is read by delegation as a Compose State, so each text change recomposes
    // this view; remember only caches the reference to it.
    val usernameInput by remember { viewModel.usernameInputMS }
    // Collection runs only while the lifecycle is at least STARTED, and the list is empty until
    // the first emission, so no errors show at first.
    val inputErrors by remember { viewModel.inputErrorsListMS }.collectAsStateWithLifecycle(initialValue = emptyList())
    // Starts as null until the flow emits a first message.
    val snackbarMessage by remember { viewModel.snackbarMessagesSF }.collectAsStateWithLifecycle(initialValue = null)
    // derivedStateOf recomputes when isLoadingStateMS changes, but readers recompose only when the
    // resulting boolean flips.
    val isLoading by remember { derivedStateOf { UIState.isLoading(viewModel.isLoadingStateMS.value) } }
    // There is no trimming here, so "" disables the button while "a" or even a single space
    // enables it.
    val submitEnabled by remember { derivedStateOf { viewModel.usernameInputMS.value.isNotEmpty() } }

    // Keyed on viewModel, so this runs on entering composition and again only if another view
    // model instance is passed, never on plain recomposition.
    LaunchedEffect(viewModel) {
        viewModel.onUsernameInputView()
    }

    MainContentHolder(
        isLoading = isLoading,
        message = snackbarMessage,
        topBar = {
            SimpleTopBar(
                onBackAction = onBackAction,
            )
        }
    ) {
        // The width is capped at maxInputViewWidth on wide screens and fills the available width
        // on narrower ones.
        Column(
            modifier = Modifier
                .widthIn(max = maxInputViewWidth)
                .fillMaxWidth()
                .padding(
                    top = 24.dp
                ),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(id = R.string.sign_in_forgot_password),
                style = MaterialTheme.typography.titleMedium
            )

            Text(
                text = stringResource(id = R.string.sign_in_forgot_password_description),
            )

            AKTextInput(
                modifier = Modifier.fillMaxWidth(),
                inputId = PasswordRecoveryViewModel.InputFields.USERNAME,
                label = stringResource(id = R.string.sign_in_username_placeholder),
                text = usernameInput,
                onTextChange = remember(viewModel) {
                    // The function reference is remembered per viewModel, so AKTextInput gets the
                    // same lambda instance across recompositions.
                    viewModel::onUsernameChanged
                },
                inputErrors = inputErrors,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = remember(
                    focusManager,
                    viewModel,
                    navigateToEmailCodePasswordReset,
                    navigateToLessonValidation
                ) {
                    {
                        // Drops focus from the field before submitting.
                        focusManager.clearFocus()
                        // The callback receives whether a user was found: true leads to the email
                        // code reset, false to lesson validation.
                        viewModel.submitUsername { hasUser ->
                            if (hasUser) {
                                navigateToEmailCodePasswordReset()
                            } else {
                                navigateToLessonValidation()
                            }
                        }
                    }
                }),
            )

            // The button repeats the Done action's lambda, so any change to the submit flow must
            // be made in both places.
            SolidButton(
                modifier = Modifier.fillMaxWidth(),
                text = stringResource(id = R.string.sign_in_forgot_password_submit),
                enabled = submitEnabled,
                onClick = remember(
                    focusManager,
                    viewModel,
                    navigateToEmailCodePasswordReset,
                    navigateToLessonValidation,
                ) {
                    {
                        focusManager.clearFocus()
                        viewModel.submitUsername { hasUser ->
                            if (hasUser) {
                                navigateToEmailCodePasswordReset()
                            } else {
                                navigateToLessonValidation()
                            }
                        }
                    }
                },
            )
        }
    }
}
