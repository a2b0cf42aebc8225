/*
 * Tests the account menu that the profile opens: changing the user name, e-mail and password,
 * deleting the account and taking the deletion back, and refusing bad input. openAccountMenu signs
 * in "maria", opens the profile and follows its edit button to the account menu. edit and refused
 * both press a menu button, start the edit screen that the menu requested for a result, fill its
 * fields and press confirm; edit also hands the OK result back to the menu, while refused collects
 * the message shown for each attempt. Each test compares the backend account and the messages
 * shown on the menu, or in the refusal test on the edit screens, with what it expects.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity;
import de.dortevo.university.mobile.languageapplication.ui.signin.AccountTestCase;
import java.util.List;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account menu the profile opens: edit user name, e-mail and password; delete the account and take it back. */
public class EditUserProfileActivityTest extends AccountTestCase {

    @Test
    public void editsUserName() {
        EditUserProfileActivity account = openAccountMenu();
        // The menu's messages are captured before the edit, so the list holds only the completion
        // message.
        List<String> messages = messages(account.getMessages());
        edit(account, R.id.editUsernameButton, R.id.usernameEditText, "maria2", R.id.passwordEditText, "secret123");

        assertEquals("maria2", backend.account("maria2").username);
        // The new name has to reach both the backend and the active local user.
        assertEquals("maria2", Fi.get(UserObservable.class).fetchActive().blockingGet().username);
        assertEquals(List.of(text(R.string.user_profile_edit_username_complete)), messages);
    }

    @Test
    public void editsEmail() {
        EditUserProfileActivity account = openAccountMenu();
        List<String> messages = messages(account.getMessages());
        edit(account, R.id.editEmailButton, R.id.emailEditText, "new@mail.example", R.id.passwordEditText, "secret123");

        assertEquals("new@mail.example", backend.account("maria").email);
        assertEquals(List.of(text(R.string.user_profile_edit_email_complete)), messages);
    }

    @Test
    public void editsPassword() {
        EditUserProfileActivity account = openAccountMenu();
        List<String> messages = messages(account.getMessages());
        edit(account, R.id.editPasswordButton, R.id.oldPasswordEditText, "secret123",
                R.id.newPasswordEditText, "renewed123", R.id.confirmPasswordEditText, "renewed123");

        assertEquals("renewed123", backend.account("maria").password);
        assertEquals(List.of(text(R.string.user_profile_edit_password_complete)), messages);
    }

    @Test
    public void deletesTheAccountAfterTheTypedConfirmationAndTakesItBack() {
        EditUserProfileActivity account = openAccountMenu();
        // The delete button appears only after the menu has loaded; this wait is not asserted.
        until(30, () -> account.findViewById(R.id.deleteUserButton).isShown());
        List<String> messages = messages(account.getMessages());
        // Typing "delete" instead of the confirm text leaves the deletion untouched: the status
        // stays "UNDEFINED" and a "not deleted" message is shown.
        confirmDelete(account, "delete");
        assertEquals("UNDEFINED", backend.account("maria").deleteStatus);
        // Only the exact confirm string starts the deletion, which sets the backend status to
        // "WAITING" and shows the cancel button.
        confirmDelete(account, text(R.string.confirm_delete));
        until(30, () -> account.findViewById(R.id.cancelDeleteUserRequest).isShown());
        assertEquals("WAITING", backend.account("maria").deleteStatus);

        press(account, R.id.cancelDeleteUserRequest);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(30, () -> account.findViewById(R.id.deleteUserButton).isShown());
        assertEquals("CANCELLED", backend.account("maria").deleteStatus);
        // The three messages arrive in the order of the three actions: refused, triggered,
        // cancelled.
        assertEquals(List.of(text(R.string.user_profile_confirm_delete_user_not_deleted),
                text(R.string.user_profile_confirm_delete_user_delete_triggered), text(R.string.user_profile_cancel_delete_request)), messages);
    }

    @Test
    public void editsWithWrongInputOrPasswordAreRefused() {
        EditUserProfileActivity account = openAccountMenu();
        assertEquals(List.of(text(R.string.user_profile_edit_username_required), text(R.string.sign_up_username_incorrect),
                        text(R.string.sign_up_password_required), text(R.string.user_profile_edit_username_failed)),
                refused(account, R.id.editUsernameButton, R.id.usernameEditText, R.id.passwordEditText,
                        new String[][]{{"", "secret123"}, {"a b", "secret123"}, {"maria2", ""}, {"maria2", "wrong1234"}}));
        assertEquals(List.of(text(R.string.sign_up_email_required), text(R.string.sign_up_email_invalid),
                        text(R.string.password_too_short), text(R.string.user_profile_edit_email_failed)),
                refused(account, R.id.editEmailButton, R.id.emailEditText, R.id.passwordEditText,
                        new String[][]{{"", "secret123"}, {"no-address", "secret123"}, {"new@mail.example", "short"}, {"new@mail.example", "wrong1234"}}));
        assertEquals(List.of(text(R.string.sign_up_password_required), text(R.string.password_too_short),
                        text(R.string.user_profile_edit_password_wrong_confirm), text(R.string.user_profile_edit_password_failed)),
                refused(account, R.id.editPasswordButton, R.id.oldPasswordEditText, R.id.newPasswordEditText, R.id.confirmPasswordEditText,
                        new String[][]{{"secret123", "", ""}, {"secret123", "short", "short"}, {"secret123", "renewed123", "renewed124"},
                                {"wrong1234", "renewed123", "renewed123"}}));
        // After all twelve refused attempts, the backend account still has its original name,
        // password and e-mail.
        assertEquals("maria", backend.account("maria").username);
        assertEquals("secret123", backend.account("maria").password);
        assertEquals("maria@mail.example", backend.account("maria").email);
    }

    /** Signed in, the profile's "edit profile" opens the account menu. */
    private EditUserProfileActivity openAccountMenu() {
        // maria's sign-in details are the ones the edit tests type as the current password.
        signIn("maria", "secret123");
        UserProfileActivity profile = start(UserProfileActivity.class, new Intent(), 2);
        press(profile, R.id.editProfileButton);
        // The profile's button has to target the account menu; the test checks that and then
        // starts the menu from that same intent.
        Intent next = started(profile, 2);
        assertEquals(EditUserProfileActivity.class.getName(), target(next));
        return start(EditUserProfileActivity.class, next, 1);
    }

    /** Opens the edit screen with the button, fills the fields (id, text, ...), confirms, and returns its result. */
    private static void edit(EditUserProfileActivity account, int button, Object... fields) {
        // The menu opens the edit screen for a result, so the test waits for that pending request,
        // then starts the requested class itself.
        press(account, button);
        until(30, () -> shadowOf(account).peekNextStartedActivityForResult() != null);
        Intent asked = shadowOf(account).getNextStartedActivityForResult().intent;
        Activity screen = start(classOf(asked), asked, 1);
        // The fields alternate between a view id and its text, so a call with an odd number of
        // fields throws on the missing text.
        for (int i = 0; i < fields.length; i += 2) ((EditText) screen.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        press(screen, R.id.confirmButton);
        until(30, screen::isFinishing);
        // The edit screen has to finish with RESULT_OK on its own before the result is passed
        // back.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The screen's result is delivered to the menu by hand, so the menu reacts to it as it
        // would on a device.
        shadowOf(account).receiveResult(asked, Activity.RESULT_OK, null);
        idle(1);
    }

    /** The messages the edit screen shows for each filling of its fields, none of which closes it. */
    private static List<String> refused(EditUserProfileActivity account, int button, Object... fieldsAndTries) {
        press(account, button);
        until(30, () -> shadowOf(account).peekNextStartedActivityForResult() != null);
        Intent asked = shadowOf(account).getNextStartedActivityForResult().intent;
        Activity screen = start(classOf(asked), asked, 1);
        // Messages are read from the edit screen, not from the menu, since a refused attempt never
        // leaves the screen.
        List<String> messages = messages(((BaseActivity) screen).getMessages());
        String[][] tries = (String[][]) fieldsAndTries[fieldsAndTries.length - 1];
        for (String[] attempt : tries) {
            for (int i = 0; i < attempt.length; i++) ((EditText) screen.findViewById((Integer) fieldsAndTries[i])).setText(attempt[i]);
            // Each try waits for one more message than before, so a try that shows nothing waits
            // out the whole wait instead of failing on its own.
            int before = messages.size();
            press(screen, R.id.confirmButton);
            until(30, () -> messages.size() > before);
        }
        // No attempt may have closed the screen.
        assertTrue(!screen.isFinishing());
        return messages;
    }

    private static void confirmDelete(EditUserProfileActivity account, String typed) {
        press(account, R.id.deleteUserButton);
        // The delete button opens an alert dialog with a text field; the typed text and its
        // positive button decide what happens.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.confirmEditText)).setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
