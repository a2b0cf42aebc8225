/*
 * Hosts the password recovery flow in Compose and reports its outcome. If the intent carries a
 * recovery code, the code is stored and passed to the view model, and the flow starts at
 * new-password entry; otherwise it starts at username input. Both completion and exit then either
 * open SignInActivity, when a code was received, or return a result to the caller. The companion
 * extensions let that caller read the username and new password from the result intent.
 */
package de.dortevo.university.mobile.languageapplication.ui.passwordrecovery

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.compose.rememberNavController
import de.dortevo.university.mobile.languageapplication.compose.theme.DortevoTheme
import de.dortevo.university.mobile.languageapplication.ui.BaseComposeActivity
import de.dortevo.university.mobile.languageapplication.ui.BaseComposeViewModel
import de.dortevo.university.mobile.languageapplication.ui.passwordrecovery.navigation.PasswordRecoveryDestinations
import de.dortevo.university.mobile.languageapplication.ui.passwordrecovery.navigation.PasswordRecoveryNavigation
import de.dortevo.university.mobile.languageapplication.ui.signin.SignInActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Activity responsible to recovery the password of a student.
 */
class PasswordRecoveryActivity : BaseComposeActivity() {

    override val viewModelClass: Class<out BaseComposeViewModel> = PasswordRecoveryViewModel::class.java

    /**
     * Casting is valid because viewModelClass names PasswordRecoveryViewModel; lazy defers the
     * cast to first use.
     */
    override val viewModel: PasswordRecoveryViewModel by lazy {
        super.viewModel as PasswordRecoveryViewModel
    }

    /**
     * Recovery code from the intent; an empty value means none was received.
     */
    internal val secretCodeMS = mutableStateOf("")

    /**
     * Decides whether completion and exit open SignInActivity or return a result to the caller.
     */
    private val launchedFromDeepLink: Boolean
        get() { return secretCodeMS.value.isNotEmpty() }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // Read before setContent so the start destination below already sees the code; an empty
        // extra still counts as no code.
        intent.getStringExtra("passwordRecoveryCodeId")
            ?.let {
                secretCodeMS.value = it
                viewModel.onEmailCodeChanged(typed = it)
            }


        setContent {
            val coroutineScope = rememberCoroutineScope()
            val navController = rememberNavController()

            DortevoTheme {
                PasswordRecoveryNavigation(
                    viewModel = viewModel,
                    startDestination = if(secretCodeMS.value.isEmpty()) {
                        PasswordRecoveryDestinations.UsernameInput
                    } else {
                        PasswordRecoveryDestinations.CreateNewPasswordWithEmailCodeInput
                    },
                    navController = navController,
                    onCompleted = {username, newPassword, buffering ->
                        coroutineScope.launch {
                            // Waits buffering milliseconds before exiting, for example 500 gives
                            // half a second.
                            delay(buffering.toLong())
                            setRecoverResultAndExit(username, newPassword)
                        }
                                           },
                    onExit = { exitIncomplete() }
                )
            }

            // Back first pops the navigation back stack, and only when nothing is left to pop does
            // it leave the flow incomplete.
            BackHandler {
                navController.navigateUp().also { back ->
                    if(back) {
                        // Intent part of the back stack from the navigation component
                    } else {
                        exitIncomplete()
                    }
                }
            }
        }
    }

    /** Sets the result data from the password recovery and exits the Activity */
    internal fun setRecoverResultAndExit(username: String, password: String) {
        if(launchedFromDeepLink) {
            // With a code there is no caller expecting a result, so the credentials are handed to
            // a fresh SignInActivity as extras.
            Intent(this, SignInActivity::class.java).let { signInIntent ->
                signInIntent.putExtra(PASSWORD_RECOVER_USERNAME_RESULT, username)
                signInIntent.putExtra(PASSWORD_RECOVER_PASSWORD_RESULT, password)

                setResult(RESULT_OK, signInIntent)
                startActivity(signInIntent)
            }
        }
        else {
            // Without a code, the credentials go back to the launching activity as its result.
            Intent().let { resultData ->
                resultData.putExtra(PASSWORD_RECOVER_USERNAME_RESULT, username)
                resultData.putExtra(PASSWORD_RECOVER_PASSWORD_RESULT, password)

                setResult(RESULT_OK, resultData)
            }
        }

        // Runs in both branches so the recovery screen never stays open after completion.
        finish()
    }

    internal fun exitIncomplete() {
        // With a code, sign-in opens without credentials; otherwise the caller gets
        // RESULT_CANCELED.
        if(launchedFromDeepLink) {
            startActivity(Intent(this, SignInActivity::class.java))
        }
        else {
            setResult(RESULT_CANCELED, Intent())
        }

        finish()
    }

    companion object {
        private const val PASSWORD_RECOVER_USERNAME_RESULT = "password-reset-username"

        private const val PASSWORD_RECOVER_PASSWORD_RESULT = "password-reset-new-password"

        /**
         * Return null when the intent is null or lacks the extra, so a caller can pass its result
         * data directly.
         */
        fun Intent?.getUsername(): String? = this?.getStringExtra(PASSWORD_RECOVER_USERNAME_RESULT)

        fun Intent?.getNewPassword(): String? = this?.getStringExtra(PASSWORD_RECOVER_PASSWORD_RESULT)
    }
}
