/*
 * Covers the ways the account screens change the active user: typing a name and password on
 * SignInActivity, scanning a login key through QrCodeScanActivity, signing out from
 * UserProfileActivity, and the refusals of bad input. Each test seeds the backend, starts the
 * screen, acts through press, reads the next started intent with started and then checks the
 * device's active user through active(). The refusal test collects every message the screen's view
 * model publishes and compares them, in order, with the expected strings.
 */
package de.dortevo.university.mobile.languageapplication.ui.signin;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import de.dortevo.university.mobile.languageapplication.services.LoginService;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.qrcode.QrCodeScanActivity;
import de.dortevo.university.mobile.languageapplication.ui.userprofile.UserProfileActivity;
import java.util.List;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Sign in (password, login QR key) from the sign-in screen the top menu opens, sign out from the profile. */
public class SignInActivityTest extends AccountTestCase {

    @Test
    public void signsInWithPasswordAndOpensTheMainScreen() {
        // The account exists only on the backend; the device is signed in only once the screen
        // sends the login.
        backend.addUser("maria", "secret123", "maria@mail.example");
        SignInActivity signIn = start(SignInActivity.class, new Intent(), 1);
        ((EditText) signIn.findViewById(R.id.username)).setText("maria");
        ((EditText) signIn.findViewById(R.id.password)).setText("secret123");
        press(signIn, R.id.login);

        assertEquals(MainActivity.class.getName(), target(started(signIn, 10)));
        assertEquals("maria", active().username);
    }

    @Test
    public void signsInWithTheKeyOfAScannedLoginQrCode() {
        User maria = signIn("maria", "secret123");
        // The key is generated while maria is signed in, then the device logs out, so the scan has
        // to sign her in again.
        String key = await(Fi.get(UserAuthenticationObservable.class).generateSecretCode(maria));
        await(Fi.get(LoginService.class).logout());
        SignInActivity signIn = start(SignInActivity.class, new Intent(), 1);
        press(signIn, R.id.qrCodeLogin);
        idle(1);

        Intent scan = started(signIn, 1);
        assertEquals(QrCodeScanActivity.class.getName(), target(scan));
        // The camera permission is granted before the scanner starts; the key is then handed
        // straight to its view model rather than read from an image.
        shadowOf(signIn.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QrCodeScanActivity scanner = start(QrCodeScanActivity.class, scan, 1);
        scanner.getViewModel().processQrCode(key);

        assertEquals(MainActivity.class.getName(), target(started(scanner, 10)));
        assertEquals("maria", active().username);
    }

    @Test
    public void signsOutFromTheProfileToAnAnonymousUser() {
        signIn("maria", "secret123");
        UserProfileActivity profile = start(UserProfileActivity.class, new Intent(), 2);
        press(profile, R.id.logoutText);

        assertEquals(MainActivity.class.getName(), target(started(profile, 10)));
        // Signing out leaves an anonymous active user rather than none, and that user is not
        // maria.
        assertEquals(User.ANONYMOUS, active().userType);
        assertFalse("maria".equals(active().username));
    }

    @Test
    public void missingOrWrongNamesAndPasswordsAreRefused() {
        backend.addUser("maria", "secret123", "maria@mail.example");
        SignInActivity signIn = start(SignInActivity.class, new Intent(), 1);
        // The subscription must come before the first press: a PublishSubject gives each
        // subscriber only what is published after it subscribes.
        List<String> messages = messages(signIn.getMessages());
        // Each pair fails one check, in order: empty name, a name the screen calls incorrect,
        // empty password, a password too short, and a well-formed pair the backend rejects.
        String[][] tries = {{"", "secret123"}, {"ma", "secret123"}, {"maria", ""}, {"maria", "short"}, {"maria", "wrong1234"}};
        for (String[] attempt : tries) {
            ((EditText) signIn.findViewById(R.id.username)).setText(attempt[0]);
            ((EditText) signIn.findViewById(R.id.password)).setText(attempt[1]);
            press(signIn, R.id.login);
            // Waiting for the login button to be enabled again keeps each attempt's message ahead
            // of the next attempt, so the list order matches tries.
            until(30, () -> signIn.findViewById(R.id.login).isEnabled());
        }

        assertEquals(List.of(text(R.string.sign_in_username_missing), text(R.string.sign_in_username_incorrect),
                text(R.string.sign_in_password_missing), text(R.string.password_too_short), text(R.string.sign_in_error)), messages);
        // None of the five attempts started another screen.
        assertNull(shadowOf(signIn).peekNextStartedActivity());
    }

    private static User active() {
        return Fi.get(UserObservable.class).fetchActive().blockingGet();
    }
}
