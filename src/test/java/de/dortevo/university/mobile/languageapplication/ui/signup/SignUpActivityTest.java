/*
 * Registers accounts through SignUpActivity: fill types the four text fields, the terms box is
 * checked on the view directly and press clicks register. The success test checks what the backend
 * stored and that the device is signed in as the new user. The refusal tests subscribe to the
 * screen's messages before pressing, compare them in order with the expected strings and check
 * that the backend holds no account for the refused names.
 */
package de.dortevo.university.mobile.languageapplication.ui.signup;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.signin.AccountTestCase;
import java.util.List;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Register from the sign-up screen that sign-in and the anonymous profile open. */
public class SignUpActivityTest extends AccountTestCase {

    @Test
    public void registersAndOpensTheMainScreenSignedIn() {
        SignUpActivity signUp = start(SignUpActivity.class, new Intent(), 1);
        fill(signUp, "newbie", "newbie@mail.example", "secret123", "secret123");
        ((CheckBox) signUp.findViewById(R.id.acceptBox)).setChecked(true);
        press(signUp, R.id.register);

        assertEquals(MainActivity.class.getName(), target(started(signUp, 10)));
        // The backend keeps the email and the password exactly as typed, and the device's active
        // user becomes the new account.
        assertEquals("newbie@mail.example", backend.account("newbie").email);
        assertEquals("secret123", backend.account("newbie").password);
        assertEquals("newbie", Fi.get(UserObservable.class).fetchActive().blockingGet().username);
    }

    @Test
    public void aTakenUserNameOrEMailIsRefused() {
        backend.addUser("maria", "secret123", "maria@mail.example");
        SignUpActivity signUp = start(SignUpActivity.class, new Intent(), 1);
        // Subscribing before the first press keeps the first refusal, since messages published
        // earlier are not replayed.
        List<String> messages = messages(signUp.getMessages());
        ((CheckBox) signUp.findViewById(R.id.acceptBox)).setChecked(true);
        // The first form reuses the taken name with an empty email, the second a free name with
        // the taken email; waiting for one, then two messages keeps each reply apart.
        fill(signUp, "maria", "", "secret123", "secret123");
        press(signUp, R.id.register);
        until(30, () -> !messages.isEmpty());
        fill(signUp, "maria2", "maria@mail.example", "secret123", "secret123");
        press(signUp, R.id.register);
        until(30, () -> messages.size() > 1);

        assertEquals(List.of(text(R.string.sign_up_user_already_exists), text(R.string.sign_up_email_already_exists)), messages);
        assertNull(backend.account("maria2"));
    }

    @Test
    public void inputErrorsAreShownBeforeAnythingIsSent() {
        SignUpActivity signUp = start(SignUpActivity.class, new Intent(), 1);
        List<String> messages = messages(signUp.getMessages());
        // Each form fails a different check; the last is valid in every field but the terms box is
        // never checked in this test, which also shows an empty email passes the screen's checks.
        String[][] forms = {
                {"", "", "secret123", "secret123"},
                {"no spaces", "", "secret123", "secret123"},
                {"newbie", "", "", ""},
                {"newbie", "", "short", "short"},
                {"newbie", "", "secret123", "secret124"},
                {"newbie", "not-an-address", "secret123", "secret123"},
                {"newbie", "", "secret123", "secret123"}, // terms not accepted
        };
        for (String[] form : forms) {
            fill(signUp, form[0], form[1], form[2], form[3]);
            press(signUp, R.id.register);
            idle(1);
        }

        assertEquals(List.of(text(R.string.sign_up_username_missing), text(R.string.sign_up_username_incorrect),
                text(R.string.sign_up_password_missing), text(R.string.password_too_short),
                text(R.string.sign_up_password_no_match), text(R.string.sign_up_email_invalid),
                text(R.string.sign_up_terms_and_conditions_not_accepted)), messages);
        // Nothing reached the backend, and the register button is enabled again after the last
        // refusal.
        assertNull(backend.account("newbie"));
        assertTrue(signUp.findViewById(R.id.register).isEnabled());
    }

    /**
     * Every field is set on each call, so nothing from a previous form carries over.
     */
    private static void fill(SignUpActivity signUp, String username, String email, String password, String confirm) {
        ((EditText) signUp.findViewById(R.id.username)).setText(username);
        ((EditText) signUp.findViewById(R.id.email)).setText(email);
        ((EditText) signUp.findViewById(R.id.password)).setText(password);
        ((EditText) signUp.findViewById(R.id.confirmPassword)).setText(confirm);
    }
}
