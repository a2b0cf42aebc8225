/*
 * Runs the password recovery flow as a Compose navigation graph whose screens all share the view
 * model the caller passes in. The username screen branches to either the email-code path or the
 * lesson path. Leaving or finishing the flow is passed back to the caller through onExit and
 * onCompleted.
 */
package de.dortevo.university.mobile.languageapplication.ui.passwordrecovery.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import de.dortevo.university.mobile.languageapplication.ui.passwordrecovery.PasswordRecoveryViewModel
import de.dortevo.university.mobile.languageapplication.ui.passwordrecovery.destinationviews.CreateNewPasswordWithCodeView
import de.dortevo.university.mobile.languageapplication.ui.passwordrecovery.destinationviews.UsernameInputView

@Composable
fun PasswordRecoveryNavigation(
    viewModel: PasswordRecoveryViewModel,
    startDestination: PasswordRecoveryDestinations,
    navController: NavHostController,
    onCompleted: (username:String,password:String,languageCode:Int)->Unit,
    onExit: () -> Unit,
) {

    // Destinations are type-safe route objects, so the caller's startDestination decides which
    // screen the flow opens on.
    NavHost(
        navController = navController,
        startDestination = startDestination
    )
    {

        //StartScreen
        composable<PasswordRecoveryDestinations.UsernameInput>{
            // Back on this screen leaves the whole flow through onExit instead of popping the back
            // stack.
            UsernameInputView(
                viewModel,
                navigateToEmailCodePasswordReset = { navController.navigate(PasswordRecoveryDestinations.CreateNewPasswordWithEmailCodeInput) },
                navigateToLessonValidation = { navController.navigate(PasswordRecoveryDestinations.LessonVerificationInput) },
                onBackAction = { onExit() }
            )
        }

        //Email Direction
        composable<PasswordRecoveryDestinations.CreateNewPasswordWithEmailCodeInput>{
            // popBackStack returns false when there is nothing left to pop, for example when the
            // flow started on this screen, so the caller is told to exit instead.
            CreateNewPasswordWithCodeView(
                viewModel,
                onPasswordRecoverSuccess = onCompleted,
                onBackAction = { if(!navController.popBackStack()) { onExit() } }
            )
        }

        //Lesson Direction
        composable<PasswordRecoveryDestinations.LessonVerificationInput>{
        }
        composable<PasswordRecoveryDestinations.LessonVerificationError>{
        }

    }

}
