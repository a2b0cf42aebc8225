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
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** J3: sign in (password, login QR key) from the sign-in screen the top menu opens, sign out from the profile. */
public class SignInActivityTest extends AccountTestCase {

    @Test
    public void signsInWithPasswordAndOpensTheMainScreen() {
        backend.addUser("maria", "secret123", "maria@mail.example");
        SignInActivity signIn = start(SignInActivity.class, new Intent(), 1);
        ((EditText) signIn.findViewById(R.id.username)).setText("maria");
        ((EditText) signIn.findViewById(R.id.password)).setText("secret123");
        signIn.findViewById(R.id.login).performClick();

        assertEquals(MainActivity.class.getName(), target(started(signIn, 10)));
        assertEquals("maria", active().username);
    }

    @Test
    public void signsInWithTheKeyOfAScannedLoginQrCode() {
        User maria = signIn("maria", "secret123");
        String key = await(Fi.get(UserAuthenticationObservable.class).generateSecretCode(maria));
        await(Fi.get(LoginService.class).logout());
        SignInActivity signIn = start(SignInActivity.class, new Intent(), 1);
        signIn.findViewById(R.id.qrCodeLogin).performClick();
        idle(1);

        Intent scan = started(signIn, 1);
        assertEquals(QrCodeScanActivity.class.getName(), target(scan));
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
        profile.findViewById(R.id.logoutText).performClick();

        assertEquals(MainActivity.class.getName(), target(started(profile, 10)));
        assertEquals(User.ANONYMOUS, active().userType);
        assertFalse("maria".equals(active().username));
    }

    private static User active() {
        return Fi.get(UserObservable.class).fetchActive().blockingGet();
    }
}
