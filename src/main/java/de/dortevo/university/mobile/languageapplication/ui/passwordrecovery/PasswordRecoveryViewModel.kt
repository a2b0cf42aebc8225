/*
 * Runs a three-step password recovery: the user enters a username, the server emails a code, then
 * the user enters that code with a new password typed twice. Each input is a Compose MutableState
 * that its change handler trims, and every keystroke clears all field errors. The submit methods
 * validate locally first, then start RxJava requests on the authentication observable, showing
 * loading state during each request and posting results to the top message channels. Field errors
 * travel as whole lists through inputErrorsListMS. The username is prefilled from temporary
 * storage, and onCleared decides whether to keep it based on the step the screen last reported.
 */
package de.dortevo.university.mobile.languageapplication.ui.passwordrecovery

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.api.exceptions.RequestFailedException
import de.dortevo.university.mobile.languageapplication.api.map.PasswordResetParser
import de.dortevo.university.mobile.languageapplication.management.TemporaryDataKeeperManager
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable
import de.dortevo.university.mobile.languageapplication.ui.BaseComposeViewModel
import de.dortevo.university.mobile.languageapplication.ui.common.UIState
import de.dortevo.university.mobile.languageapplication.ui.common.composables.inputs.InputError
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.validation.ValidateRegistrablePassword
import de.dortevo.university.mobile.languageapplication.validation.ValidateRegistrableUsername
import de.dortevo.university.mobile.languageapplication.validation.exceptions.InvalidPasswordException
import de.dortevo.university.mobile.languageapplication.validation.exceptions.InvalidUsernameException
import de.dortevo.university.mobile.languageapplication.validation.exceptions.MissingPasswordException
import de.dortevo.university.mobile.languageapplication.validation.exceptions.MissingUsernameException
import de.dortevo.university.mobile.languageapplication.validation.exceptions.PasswordNoMatchException

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

import org.jalvavo.instancefactory.Fi

import timber.log.Timber

class PasswordRecoveryViewModel : BaseComposeViewModel() {
    /**
     * The step the screen is on; only onCleared reads it, to decide whether the username survives
     * in temporary storage.
     */
    enum class State {
        USERNAME_INPUT,
        SECRET_CODE_PASSWORD_RESET,
        COMPLETED
    }

    /**
     * Identifies which input an InputError refers to.
     */
    enum class InputFields {
        USERNAME,
        EMAILED_CODE,
        NEW_PASSWORD,
        CONFIRM_PASSWORD
    }

    private val userAuthenticationObservable = Fi.get(UserAuthenticationObservable::class.java)
    private val passwordValidator = Fi.get(ValidateRegistrablePassword::class.java)
    private val usernameValidator = Fi.get(ValidateRegistrableUsername::class.java)
    private val temporaryStorage = Fi.get(TemporaryDataKeeperManager::class.java)

    /**
     * Set by the screen's step callbacks and by a successful password change; starts at
     * USERNAME_INPUT.
     */
    private var currentState = State.USERNAME_INPUT

    /**
     * Switched to loading in doOnSubscribe and back in doFinally, so it resets after success,
     * error or disposal alike.
     */
    val isLoadingStateMS = mutableStateOf<UIState<*>>(UIState.Idle)

    val usernameInputMS: MutableState<String>
    val emailCodeInputMS: MutableState<String>
    val passwordInputMS: MutableState<String>
    val confirmPasswordInputMS: MutableState<String>

    /**
     * Created with default settings, so it keeps no replay: an error list emitted while nothing
     * collects is lost. An empty list means no field has an error.
     */
    val inputErrorsListMS = MutableSharedFlow<List<InputError<InputFields>>>()

    /**
     * Holds the address the server returns when the code is sent; it stays empty until then.
     */
    var userEmail: String

    /**
     * Prefills the username from temporary storage so that returning to an unfinished recovery
     * keeps the name; a null stored value becomes an empty field.
     */
    init {
        val tempUsername = temporaryStorage.getTempUsername()
        usernameInputMS = mutableStateOf(value = tempUsername.orEmpty())

        emailCodeInputMS = mutableStateOf(value = "")
        passwordInputMS = mutableStateOf(value = "")
        confirmPasswordInputMS = mutableStateOf(value = "")
        userEmail = ""
    }

    /**
     * Surrounding spaces are dropped as the user types, so "  anna " is kept as "anna".
     */
    fun onUsernameChanged(typed: String) {
        usernameInputMS.value = typed.trim()

        onErrorDismissed()
    }

    fun onEmailCodeChanged(typed: String) {
        emailCodeInputMS.value = typed.trim()

        onErrorDismissed()
    }

    fun onPasswordChanged(password: String) {
        passwordInputMS.value = password.trim()

        onErrorDismissed()
    }

    fun confirmPasswordChanged(password: String) {
        confirmPasswordInputMS.value = password.trim()

        onErrorDismissed()
    }


    /**
     * Nothing is sent when validation fails. On a valid username it is saved to temporary storage
     * before the request, and onSuccess(true) runs only after the server confirms that the code
     * was sent.
     */
    fun submitUsername(onSuccess: (isEmail: Boolean) -> Unit) {
        when (validateUsername()) {
            ValidationType.EMAIL -> doSendEmailCode { onSuccess(true) }
            ValidationType.USERNAME -> {
                temporaryStorage.setTempUsername(usernameInputMS.value)
                doSendEmailCode { onSuccess(true) }
            }

            ValidationType.INVALID -> {} // validation has already published the error
        }

    }

    /**
     * Clears the code and both password fields so that old entries are not submitted with the new
     * code; it passes no success callback.
     */
    fun resendCode() {
        emailCodeInputMS.value = ""
        passwordInputMS.value = ""
        confirmPasswordInputMS.value = ""
        doSendEmailCode()
    }

    /**
     * Username and password are captured first because the success handler empties the fields.
     * COMPLETED makes onCleared drop the stored username, and 30*60 reaches onSuccess as 1800.
     */
    fun onChangePassword(onSuccess: (username: String, password: String, waitTime: Int) -> Unit) {
        val username = usernameInputMS.value
        val password = passwordInputMS.value
        if (passwordEmailIsValid(password, confirmPasswordInputMS.value)) {
            doSetNewPassword {
                usernameInputMS.value = ""
                emailCodeInputMS.value = ""
                passwordInputMS.value = ""
                confirmPasswordInputMS.value = ""
                currentState = State.COMPLETED
                onSuccess(username, password, 30*60)
            }
        }
    }

    /**
     * Only USERNAME or INVALID can come back from here; the warnings for an invalid name are
     * published inside usernameIsValid.
     */
    private fun validateUsername(): ValidationType {
        return if (usernameIsValid(usernameInputMS.value)) {
            ValidationType.USERNAME
        } else {
            ValidationType.INVALID
        }
    }

    /**
     * Sends the current username. A RequestFailedException with code 400 shows the no-email
     * message and any other code shows user-not-found; both mark the username field. Any other
     * throwable shows its own message, or the fallback text when it has none.
     */
    private fun doSendEmailCode(onSuccess: () -> Unit = {}) {
        val disposable = userAuthenticationObservable.sendEmailPasswordRecoveryCode(
            usernameInputMS.value
        ).doOnSubscribe { UIState.setLoading(isLoadingStateMS, true) }
            .doFinally { UIState.setLoading(isLoadingStateMS, false) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ email ->
                userEmail = email
                onSuccess()
            }, { throwable ->
                if (throwable is RequestFailedException) {
                    // 400: the user has no e-mail address to send the code to
                    val errorMessage = if (throwable.code == 400) {
                        ParameterizedMessage(R.string.sign_in_forgot_password_user_with_no_email)
                    } else {
                        ParameterizedMessage(R.string.user_not_found)
                    }
                    messages.top.error.onNext(errorMessage)
                    notifyInputError(InputError(InputFields.USERNAME, true, null))
                } else {
                    messages.top.error.onNext(ParameterizedMessage(throwable.message ?: "something went wrong"))
                }
            })

        subscription(disposable)
    }

    /**
     * The server reply is read through PasswordResetParser. An expired code and any other refusal
     * both mark the code field and differ only in the message shown. A failed request is logged
     * with Timber and shown as an unexpected error.
     */
    private fun doSetNewPassword(onSuccess: () -> Unit) {
        val disposable = userAuthenticationObservable.setNewPassword(
            passwordInputMS.value,
            emailCodeInputMS.value,
        )
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { UIState.setLoading(isLoadingStateMS, true) }
            .doFinally { UIState.setLoading(isLoadingStateMS, false) }
            .subscribe({ result ->
                val resultParser = PasswordResetParser(result)
                if (resultParser.isSuccess) {
                    messages.top.success.onNext(ParameterizedMessage(R.string.sign_in_forgot_password_reset_password_success))
                    onSuccess()
                } else if (resultParser.isCodeExpired) {
                    notifyInputError(InputError(InputFields.EMAILED_CODE, true, null))
                    messages.top.error.onNext(ParameterizedMessage(R.string.sign_in_forgot_password_reset_reset_code_expired))
                } else {
                    notifyInputError(InputError(InputFields.EMAILED_CODE, true, null))
                    messages.top.error.onNext(ParameterizedMessage(R.string.sign_in_forgot_password_reset_reset_code_try_again))
                }
            }, { e ->
                Timber.e(e)
                messages.top.error.onNext(ParameterizedMessage(R.string.unexpected_error))
            })
        subscription(disposable)
    }

    /**
     * The validator reports failure by throwing, so returning true means no exception was raised.
     * Only a missing username also marks the field.
     */
    private fun usernameIsValid(username: String): Boolean {
        return try {
            usernameValidator.validate(username)
            true
        } catch (e: MissingUsernameException) {
            messages.top.warning.onNext(ParameterizedMessage(R.string.sign_up_username_missing))

            notifyInputError(InputError(InputFields.USERNAME, true, null))
            false
        } catch (e: InvalidUsernameException) {
            messages.top.warning.onNext(ParameterizedMessage(R.string.sign_up_username_incorrect))

            false
        }
    }

    /**
     * A mismatch and an invalid password each send two errors, NEW_PASSWORD with the flag true and
     * CONFIRM_PASSWORD with false. A missing password marks only NEW_PASSWORD.
     */
    private fun passwordEmailIsValid(password: String, confirmPassword: String): Boolean {
        return try {
            passwordValidator.validate(password, confirmPassword)
            true
        } catch (e: PasswordNoMatchException) {
            messages.top.error.onNext(ParameterizedMessage(R.string.sign_up_password_no_match))

            notifyInputError(
                InputError(InputFields.NEW_PASSWORD, true, null),
                InputError(InputFields.CONFIRM_PASSWORD, false, null)
            )
            false
        } catch (e: MissingPasswordException) {
            messages.top.error.onNext(ParameterizedMessage(R.string.sign_up_password_missing))

            notifyInputError(InputError(InputFields.NEW_PASSWORD, true, null))
            false
        } catch (e: InvalidPasswordException) {
            messages.top.error.onNext(ParameterizedMessage(R.string.password_too_short))

            notifyInputError(
                InputError(InputFields.NEW_PASSWORD, true, null),
                InputError(InputFields.CONFIRM_PASSWORD, false, null)
            )
            false
        }
    }


    /**
     * All given errors go out as a single list, so one emission replaces the previous set. The
     * launch is needed because emit suspends.
     */
    private fun notifyInputError(vararg item: InputError<InputFields>) {
        viewModelScope.launch {
            inputErrorsListMS.emit(item.toList())
        }
    }

    /**
     * Emitting an empty list tells collectors that no field has an error any more.
     */
    private fun onErrorDismissed() {
        viewModelScope.launch {
            inputErrorsListMS.emit(emptyList<InputError<InputFields>>())
        }
    }

    /**
     * Outcome of the local username check, read by submitUsername.
     */
    enum class ValidationType {
        EMAIL,
        USERNAME,
        INVALID
    }

    /**
     * Called by the screen when it shows the username step.
     */
    fun onUsernameInputView() {
        currentState = State.USERNAME_INPUT
    }

    /**
     * Called by the screen when it shows the code and password step; from then on onCleared keeps
     * the username.
     */
    fun onSecretCodePasswordInput() {
        currentState = State.SECRET_CODE_PASSWORD_RESET
    }

    /**
     * Only moves the step back to USERNAME_INPUT; the stored name is then removed in onCleared,
     * not here.
     */
    fun clearStoredUsername() {
        currentState = State.USERNAME_INPUT
    }

    /**
     * For example, if the user leaves on the code step, the name is saved, and a new instance's
     * init prefills it; leaving on any other step clears it.
     */
    override fun onCleared() {
        // keep the username only while the emailed code is still to be entered
        if(currentState == State.SECRET_CODE_PASSWORD_RESET) {
            temporaryStorage.setTempUsername(usernameInputMS.value)
        } else {
            temporaryStorage.resetTempUsername()
        }
        super.onCleared()
    }
}
