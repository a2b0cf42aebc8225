/*
 * Tests the password-recovery screen against the backend that AccountTestCase provides. Each test
 * adds a user and submits the username. The backend then records the e-mailed recovery link, and
 * the code from that link is either typed in or passed as the "passwordRecoveryCodeId" extra
 * before a new password is chosen. The tests check the stored password, the result handed back to
 * sign-in and which activity sign-in starts next. Other tests collect the screen's messages to
 * check the order of validation errors, or subscribe to the view model's snackbar flow.
 */
package de.dortevo.university.mobile.languageapplication.ui.passwordrecovery;

import android.app.Activity;
import android.content.Intent;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Screen;
import de.dortevo.university.mobile.languageapplication.ui.common.composables.snackbar.SnackbarMessage;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;
import de.dortevo.university.mobile.languageapplication.ui.signin.AccountTestCase;
import de.dortevo.university.mobile.languageapplication.ui.signin.SignInActivity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.rx3.RxConvertKt;
import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recover a password with the e-mailed code, from sign-in's "forgot password" and from the e-mail's link. */
@Config(qualifiers = "h1000dp") // the form's list composes only what the screen shows
public class PasswordRecoveryActivityTest extends AccountTestCase {

    @Test
    public void theEmailedCodeSetsANewPasswordAndSignInUsesIt() {
        backend.addUser("maria", "forgotten1", "maria@mail.example");
        SignInActivity signIn = start(SignInActivity.class, new Intent(), 1);
        press(signIn, R.id.forgotPassword);
        Intent asked = started(signIn, 2);
        PasswordRecoveryActivity recovery = start(PasswordRecoveryActivity.class, asked, 1);
        type(recovery, text(R.string.sign_in_username_placeholder), "maria");
        click(recovery, text(R.string.sign_in_forgot_password_submit));
        // Submitting works asynchronously, so the test waits until the backend has recorded a
        // recovery link before reading the first one.
        until(30, () -> !backend.recoveryLinks().isEmpty());
        String link = backend.recoveryLinks().get(0);
        // The link is passed as the assertion message so a failing check shows what was sent.
        assertTrue(link, link.startsWith("https://") && link.contains("/recovery/code="));
        until(30, () -> Screen.read(recovery).contains(text(R.string.sign_in_forgot_password_reset_password_title)));
        // The code is everything after "code=": indexOf finds where "code=" starts and +5 skips
        // its five characters, so ".../recovery/code=abc123" yields "abc123".
        type(recovery, text(R.string.sign_in_forgot_password_reset_enter_reset_code), link.substring(link.indexOf("code=") + 5));
        type(recovery, text(R.string.sign_in_forgot_password_reset_choose_new_password), "renewed123");
        type(recovery, text(R.string.sign_in_forgot_password_reset_confirm_new_password), "renewed123");
        click(recovery, text(R.string.sign_in_forgot_password_reset_submit));
        // The screen finishes only after the reset is accepted; the result checks below depend on
        // that.
        until(30, recovery::isFinishing);

        assertEquals("renewed123", backend.account("maria").password);
        assertEquals(Activity.RESULT_OK, shadowOf(recovery).getResultCode());
        // The shadow does not pass results on by itself, so the recovery screen's result intent is
        // handed back to sign-in with the original request, and sign-in is then expected to open
        // MainActivity.
        shadowOf(signIn).receiveResult(asked, Activity.RESULT_OK, shadowOf(recovery).getResultIntent());
        assertEquals(MainActivity.class.getName(), target(started(signIn, 10)));
    }

    @Test
    public void theEmailedLinkOpensTheNewPasswordFormAndThenSignsIn() {
        backend.addUser("maria", "forgotten1", "maria@mail.example");
        PasswordRecoveryActivity request = start(PasswordRecoveryActivity.class, new Intent(), 1);
        type(request, text(R.string.sign_in_username_placeholder), "maria");
        click(request, text(R.string.sign_in_forgot_password_submit));
        until(30, () -> !backend.recoveryLinks().isEmpty());
        String link = backend.recoveryLinks().get(0);
        // A fresh screen is started with the code as an extra, the way the e-mail link opens it,
        // so the reset fields are filled without typing a code.
        PasswordRecoveryActivity recovery = start(PasswordRecoveryActivity.class,
                new Intent().putExtra("passwordRecoveryCodeId", link.substring(link.indexOf("code=") + 5)), 1);
        type(recovery, text(R.string.sign_in_forgot_password_reset_choose_new_password), "renewed123");
        type(recovery, text(R.string.sign_in_forgot_password_reset_confirm_new_password), "renewed123");
        click(recovery, text(R.string.sign_in_forgot_password_reset_submit));

        // On this path the screen starts sign-in itself instead of returning a result; that
        // intent, given to SignInActivity, leads to MainActivity.
        Intent signIn = started(recovery, 8);
        assertEquals(SignInActivity.class.getName(), target(signIn));
        assertEquals(MainActivity.class.getName(), target(started(start(SignInActivity.class, signIn, 1), 10)));
        assertEquals("renewed123", backend.account("maria").password);
    }

    @Test
    public void wrongUserNamesCodesAndPasswordsAreShown() {
        backend.addUser("maria", "forgotten1", "maria@mail.example");
        backend.addUser("nomail", "forgotten1", null);
        PasswordRecoveryActivity recovery = start(PasswordRecoveryActivity.class, new Intent(), 1);
        // The list is taken before any input so it gathers every message in the order shown.
        List<String> messages = messages(recovery.getMessages());
        // Each username fails for its own reason: a space is rejected, "nobody" is no user, and
        // "nomail" has no e-mail; idle lets each message arrive before the next try.
        for (String username : new String[]{"no spaces", "nobody", "nomail"}) {
            type(recovery, text(R.string.sign_in_username_placeholder), username);
            click(recovery, text(R.string.sign_in_forgot_password_submit));
            idle(1);
        }
        type(recovery, text(R.string.sign_in_username_placeholder), "maria");
        click(recovery, text(R.string.sign_in_forgot_password_submit));
        until(30, () -> Screen.read(recovery).contains(text(R.string.sign_in_forgot_password_reset_password_title)));
        // The wrong code is typed once and kept for all three attempts; only the third pair passes
        // the password checks, so only it reaches the backend and brings the try-again message.
        type(recovery, text(R.string.sign_in_forgot_password_reset_enter_reset_code), "wrongcode123");
        for (String[] passwords : new String[][]{{"renewed123", "renewed124"}, {"short", "short"}, {"renewed123", "renewed123"}}) {
            type(recovery, text(R.string.sign_in_forgot_password_reset_choose_new_password), passwords[0]);
            type(recovery, text(R.string.sign_in_forgot_password_reset_confirm_new_password), passwords[1]);
            click(recovery, text(R.string.sign_in_forgot_password_reset_submit));
            idle(1);
        }
        // Six messages means three username errors plus three reset errors.
        until(30, () -> messages.size() >= 6);

        assertEquals(List.of(text(R.string.sign_up_username_incorrect),
                text(R.string.user_not_found), text(R.string.sign_in_forgot_password_user_with_no_email),
                text(R.string.sign_up_password_no_match), text(R.string.password_too_short),
                text(R.string.sign_in_forgot_password_reset_reset_code_try_again)), messages);
        // None of the attempts changed the password.
        assertEquals("forgotten1", backend.account("maria").password);
    }

    @Test
    public void aCelebrationAtTheTopShowsOnceAtTheTop() {
        PasswordRecoveryActivity recovery = start(PasswordRecoveryActivity.class, new Intent(), 1);
        // A synchronized list is used because the subscriber may add to it from another thread.
        List<SnackbarMessage> shown = Collections.synchronizedList(new ArrayList<>());
        // The view model's snackbar flow is turned into an Rx Observable so a plain callback can
        // collect it.
        RxConvertKt.asObservable(recovery.getViewModel().getSnackbarMessagesSF(), EmptyCoroutineContext.INSTANCE).subscribe(shown::add);
        recovery.getMessages().top.successCelebration.onNext(new ParameterizedMessage("Well done"));
        until(30, () -> !shown.isEmpty());
        // The extra idle gives a second copy of the message time to appear, so the size check
        // shows the celebration was emitted once.
        idle(1);

        assertEquals(1, shown.size());
        assertEquals(SnackbarMessage.Alignment.TOP, shown.get(0).getAlignment());
    }
}
