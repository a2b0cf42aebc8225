/*
 * Tests the set-password screen that sign-in opens when the login requires SET_PASSWORD.
 * askedBySignIn() adds a user with that required action, signs in with the temporary password and
 * starts the screen from the intent sign-in produced. The first test enters a matching new
 * password and expects the account updated, the action cleared and MainActivity started. The
 * second test collects the screen's messages for missing, short and mismatched passwords, and
 * expects the account unchanged.
 */
package de.dortevo.university.mobile.languageapplication.ui.setpassword;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.signin.AccountTestCase;
import de.dortevo.university.mobile.languageapplication.ui.signin.SignInActivity;
import java.util.List;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The login asks for a new password (SET_PASSWORD); sign-in opens this screen, which sets it and signs in. */
public class SetPasswordActivityTest extends AccountTestCase {

    @Test
    public void aRequiredPasswordIsSetAndTheUserSignedIn() {
        SetPasswordActivity setPassword = askedBySignIn();
        enter(setPassword, "renewed123", "renewed123");
        press(setPassword, R.id.set);

        assertEquals(MainActivity.class.getName(), target(started(setPassword, 10)));
        assertEquals("renewed123", backend.account("maria").password);
        assertNull(backend.account("maria").requiredAction);
    }

    @Test
    public void passwordsThatAreMissingShortOrDifferentAreRefused() {
        SetPasswordActivity setPassword = askedBySignIn();
        // The list is taken before submitting so it records each refusal in order.
        List<String> messages = messages(setPassword.getMessages());
        submit(setPassword, "", "");
        submit(setPassword, "short", "short");
        submit(setPassword, "renewed123", "renewed124");

        assertEquals(List.of(text(R.string.sign_up_password_required), text(R.string.password_too_short),
                text(R.string.set_password_password_should_match)), messages);
        // No refusal reached the backend, so the required action is still pending.
        assertEquals("SET_PASSWORD", backend.account("maria").requiredAction);
    }

    private SetPasswordActivity askedBySignIn() {
        backend.addUser("maria", "temporary1", "maria@mail.example");
        backend.requireAction("maria", "SET_PASSWORD");
        SignInActivity signIn = start(SignInActivity.class, new Intent(), 1);
        ((EditText) signIn.findViewById(R.id.username)).setText("maria");
        ((EditText) signIn.findViewById(R.id.password)).setText("temporary1");
        press(signIn, R.id.login);
        Intent next = started(signIn, 10);
        assertEquals(SetPasswordActivity.class.getName(), target(next));
        return start(SetPasswordActivity.class, next, 1);
    }

    /**
     * Fills both fields without submitting; pressing the button is left to the caller.
     */
    private static void enter(SetPasswordActivity setPassword, String password, String confirm) {
        ((EditText) setPassword.findViewById(R.id.password)).setText(password);
        ((EditText) setPassword.findViewById(R.id.confirmPassword)).setText(confirm);
    }

    /** The keyboard's "done" on the repeated password submits too (the button waits for both fields). */
    private static void submit(SetPasswordActivity setPassword, String password, String confirm) {
        enter(setPassword, password, confirm);
        ((EditText) setPassword.findViewById(R.id.confirmPassword)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Idle lets the refusal message arrive before the next submission.
        idle(1);
    }
}
