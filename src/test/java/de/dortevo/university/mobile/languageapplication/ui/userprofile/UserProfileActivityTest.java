/*
 * Checks the login QR card on a signed-in user's profile: its share button sends out a JPEG stored
 * in the app's files directory through a declared content provider, and the card's authentication
 * key signs the same user in again. The test opens the card's dialog fragment, presses share, then
 * unwraps the chooser intent to reach the send intent and its stream URI. It maps that URI back
 * onto a file and reads its first bytes, then logs out and logs in with the profile's key.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import androidx.fragment.app.DialogFragment;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.services.LoginService;
import de.dortevo.university.mobile.languageapplication.ui.signin.AccountTestCase;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The profile the top menu opens for a signed-in user: the login QR card and sharing it. */
public class UserProfileActivityTest extends AccountTestCase {

    @Test
    public void theLoginQrCardIsSharedAsAnImageWhoseKeySignsIn() throws Exception {
        signIn("maria", "secret123");
        UserProfileActivity profile = start(UserProfileActivity.class, new Intent(), 2);
        press(profile, R.id.generateQrCodeButton);
        // The card is a dialog fragment under the tag "QR_code_view_fragment", added after the
        // button press, so the test waits for it before reading its dialog.
        until(30, () -> profile.getSupportFragmentManager().findFragmentByTag("QR_code_view_fragment") != null);
        Dialog card = ((DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("QR_code_view_fragment")).getDialog();
        card.findViewById(R.id.shareQrCode).performClick();

        // Sharing goes through a chooser, whose EXTRA_INTENT carries the actual ACTION_SEND intent
        // with the image as EXTRA_STREAM.
        Intent chooser = started(profile, 5);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI's authority has to resolve to a provider declared by the app, or other apps
        // could not open the image.
        assertNotNull("a declared provider", profile.getPackageManager().resolveContentProvider(uri.getAuthority(), 0));
        assertEquals("files", uri.getPathSegments().get(0)); // file_provider_paths: files-path "files"
        // Removing the "/files/" prefix from the URI path gives the file's path relative to the
        // files directory, so the bytes that were shared can be read directly.
        try (InputStream image = new FileInputStream(new File(profile.getFilesDir(), uri.getPath().substring("/files/".length())))) {
            assertEquals(0xFF, image.read());
            assertEquals(0xD8, image.read()); // a JPEG
        }
        // Logging out first means the following key login has to build the session from the key
        // alone.
        await(Fi.get(LoginService.class).logout());
        User scanned = await(Fi.get(LoginService.class).loginKey(profile.getAuthenticationKey()));
        assertNotNull(scanned);
        assertEquals("maria", scanned.username);
    }
}
