/*
 * Drives the teacher-permission flow from QrCodeScanActivity by feeding a "to_teacher_" code
 * straight to its view model. With a signed-in user, the scanner shows ADD_TEACHER_PERMISSION_TAG;
 * with an anonymous user, it shows ADD_TEACHER_PERMISSION_LOGIN_TAG. A teacher's code turns the
 * signed-in user into a teacher and opens TeacherMainActivity. A student's code leads to an error
 * screen whose button opens the scanner again. An anonymous user is sent to SignInActivity first
 * and, after signing in, reaches the teacher centre with the code passed along. teacherCode logs
 * out again, so it must run before a test signs its own user in.
 */
package de.dortevo.university.mobile.languageapplication.ui.addteacherpermission;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import androidx.fragment.app.DialogFragment;
import androidx.test.core.app.ApplicationProvider;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Screen;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.tools.Users;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import de.dortevo.university.mobile.languageapplication.services.LoginService;
import de.dortevo.university.mobile.languageapplication.ui.addteacherpermission.error.AddTeacherPermissionErrorActivity;
import de.dortevo.university.mobile.languageapplication.ui.qrcode.QrCodeScanActivity;
import de.dortevo.university.mobile.languageapplication.ui.signin.AccountTestCase;
import de.dortevo.university.mobile.languageapplication.ui.signin.SignInActivity;
import de.dortevo.university.mobile.languageapplication.ui.teachermain.TeacherMainActivity;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A scanned "to_teacher_" code opens the teacher-permission dialogs; a teacher's secret code makes the user a teacher who reaches the teacher centre. */
public class AddTeacherPermissionTest extends AccountTestCase {

    @Test
    public void aSignedInUserActivatesTheSecretCodeAndReachesTheTeacherCentre() {
        // The code is made before the sign-in below, because making it ends with a logout that
        // would otherwise end that session.
        String code = teacherCode();
        signIn("maria", "secret123");
        QrCodeScanActivity scanner = scan("to_teacher_" + code);
        // A signed-in user gets the confirm dialog; the dialog tag decides which of the two flows
        // is tested.
        press(dialog(scanner, "ADD_TEACHER_PERMISSION_TAG"), R.id.confirmButton);

        Intent centre = started(scanner, 10);
        assertEquals(TeacherMainActivity.class.getName(), target(centre));
        // Same username: the permission is added to the current account, the user is not signed in
        // as the teacher whose code it is.
        assertEquals("the user stays who they are, now a teacher", "maria", active().username);
        assertTrue(Users.isTeacher(active()));
        // The started teacher centre must show the batch list heading, not only be targeted.
        assertTrue(Screen.read(start(TeacherMainActivity.class, centre, 2)).contains(text(R.string.teacher_main_list_batches)));
    }

    @Test
    public void aStudentsCodeShowsTheErrorScreenWhichScansAgain() {
        backend.addUser("tom", "secret123", "tom@mail.example");
        // The secret code of an account that is not a teacher.
        String code = backend.secretCode("tom");
        signIn("maria", "secret123");
        QrCodeScanActivity scanner = scan("to_teacher_" + code);
        press(dialog(scanner, "ADD_TEACHER_PERMISSION_TAG"), R.id.confirmButton);

        Intent error = started(scanner, 10);
        assertEquals(AddTeacherPermissionErrorActivity.class.getName(), target(error));
        assertEquals("maria", active().username);
        // The active user is unchanged and still not a teacher.
        assertFalse(Users.isTeacher(active()));
        AddTeacherPermissionErrorActivity screen = start(AddTeacherPermissionErrorActivity.class, error, 1);
        press(screen, R.id.scanQRButton);
        // The error screen's button leads back to the scanner for another try.
        assertEquals(QrCodeScanActivity.class.getName(), target(started(screen, 2)));
    }

    @Test
    public void anAnonymousUserSignsInFirstAndGoesToTheTeacherCentre() {
        String code = teacherCode();
        QrCodeScanActivity scanner = scan("to_teacher_" + code);
        // Without a signed-in user the login dialog appears, and its button opens the sign-in
        // screen.
        press(dialog(scanner, "ADD_TEACHER_PERMISSION_LOGIN_TAG"), R.id.loginButton);
        Intent login = started(scanner, 2);
        assertEquals(SignInActivity.class.getName(), target(login));

        SignInActivity signIn = start(SignInActivity.class, login, 1);
        // The sign-in screen opened from this flow hides its QR login option.
        assertFalse("no QR login while adding the permission", signIn.findViewById(R.id.qrCodeLogin).isShown());
        ((EditText) signIn.findViewById(R.id.username)).setText("school");
        ((EditText) signIn.findViewById(R.id.password)).setText("secret123");
        press(signIn, R.id.login);
        Intent centre = started(signIn, 10);
        assertEquals(TeacherMainActivity.class.getName(), target(centre));
        // The code travels in the nested "activityBundle" extra, so the teacher centre receives it
        // after the sign-in.
        assertEquals(code, centre.getBundleExtra("activityBundle").getString("qrCodeAddTeacherPermission"));
    }

    /** The secret code of a teacher account ("school"), left with an anonymous user on the device. */
    private String teacherCode() {
        // Signs in the account with the TEACHER role, whose secret code is then generated.
        User school = signIn("school", "secret123", "TEACHER");
        String code = await(Fi.get(UserAuthenticationObservable.class).generateSecretCode(school));
        // Logging out leaves a new anonymous user on the device, the starting point the tests
        // expect.
        await(Fi.get(LoginService.class).logout());
        return code;
    }

    /** The scanner (opened plainly, as the main screens open it) reading the code. */
    private static QrCodeScanActivity scan(String code) {
        // The camera permission is granted so the scanner opens without asking for it.
        shadowOf(ApplicationProvider.<Application>getApplicationContext()).grantPermissions(Manifest.permission.CAMERA);
        QrCodeScanActivity scanner = start(QrCodeScanActivity.class, new Intent(), 1);
        // The code goes straight to processQrCode, standing in for a camera read.
        scanner.getViewModel().processQrCode(code);
        return scanner;
    }

    /** The dialog the scanner shows under the tag. */
    private static Dialog dialog(QrCodeScanActivity scanner, String tag) {
        // The dialog appears only after the code is processed, so the fragment is polled for up to
        // 30, then idle lets its dialog be built before getDialog.
        until(30, () -> scanner.getSupportFragmentManager().findFragmentByTag(tag) != null);
        idle(1);
        return ((DialogFragment) scanner.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void press(Dialog dialog, int id) {
        // performClick would also fire on a hidden view, so the button must first be shown.
        assertTrue(dialog.findViewById(id).isShown());
        dialog.findViewById(id).performClick();
    }

    private static User active() {
        // Read anew on each call, so every check sees the user stored at that moment.
        return Fi.get(UserObservable.class).fetchActive().blockingGet();
    }
}
