/*
 * Tests the student's side of whitelisting by QR, with Wi-Fi Direct replaced by ShadowWifiDirect.
 * The screen is opened from an intent with a "random" extra or from a scan link. tokens() reads
 * back which spectator keys the device advertises. The tests then confirm the two dialogs in order
 * and check that MeshActivity is started as client; a key that is not a number closes the screen
 * and advertises nothing new.
 */
package de.dortevo.university.mobile.languageapplication.ui.scanmeshqrcode;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;
import de.dortevo.university.mobile.languageapplication.AppTestCase;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.mesh.ShadowWifiDirect;
import de.dortevo.university.mobile.languageapplication.ui.mesh.MeshActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The student's side of whitelisting by QR: the device advertises the teacher's key, then joins the sync as client. */
@Config(shadows = ShadowWifiDirect.class)
public class ScanMeshQrCodeTest extends AppTestCase {
    /**
     * The application context is used to build explicit intents and to resolve the link to an
     * activity.
     */
    private final Application app = ApplicationProvider.getApplicationContext();

    private ScanMeshQrCodeActivity open(Intent intent) {
        // get() yields the activity that the open helper created.
        return open(ScanMeshQrCodeActivity.class, intent, 1).get();
    }

    /** The spectator tokens this device advertises over Wi-Fi Direct. */
    private static List<String> tokens() {
        List<String> tokens = new ArrayList<>();
        // Only TXT records with role "spectator" count, and each contributes its "token" value.
        for (Map<String, String> txt : ShadowWifiDirect.advertised()) {
            if ("spectator".equals(txt.get("role"))) tokens.add(txt.get("token"));
        }
        return tokens;
    }

    private static void confirm(int title) {
        // The latest dialog must be showing and carry the expected title, so the two confirmations
        // are checked in order.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(ApplicationProvider.getApplicationContext().getString(title), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
    }

    @Test
    public void onceAddedTheStudentGoesOnToTheSyncAsClient() {
        ScanMeshQrCodeActivity screen = open(new Intent(app, ScanMeshQrCodeActivity.class).putExtra("random", "815")); // as the QR handler opens it
        assertEquals(List.of("815"), tokens());

        // The screen's confirm delay, divided by 1000 and truncated to an int, is passed to idle
        // so the first confirmation can appear.
        idle((int) (ScanMeshQrCodeActivity.TIME_TO_CONFIRM_ADDED / 1000));
        confirm(R.string.scan_mesh_qr_code_already_added_confirmation_title);
        confirm(R.string.scan_mesh_qr_code_next_step_confirmation_title);

        // Confirming the second dialog starts MeshActivity as client with its header hidden, and
        // finishes this screen.
        Intent mesh = shadowOf(screen).getNextStartedActivity();
        assertEquals(MeshActivity.class.getName(), mesh.getComponent().getClassName());
        assertEquals("client", mesh.getStringExtra("role"));
        assertTrue(mesh.getBooleanExtra("hideHeader", false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theKeyComesFromTheScanLinkOrTheCodeAndWithoutOneTheScreenCloses() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mesh.languageapp.example/scan/4711"));
        // The manifest routes the scan link to this activity; the key is the link's last segment,
        // "4711".
        assertEquals(ScanMeshQrCodeActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        open(link);
        assertEquals(List.of("4711"), tokens());

        // A "random" value that is not a number closes the screen, and the advertised tokens stay
        // as before.
        ScanMeshQrCodeActivity noKey = open(new Intent(app, ScanMeshQrCodeActivity.class).putExtra("random", "not a key"));
        assertTrue(noKey.isFinishing());
        assertEquals(List.of("4711"), tokens());
    }

    @Test
    public void aScanLinkWithoutANumberClosesTheScreenAndAdvertisesNoKey() {
        ScanMeshQrCodeActivity noKey = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://mesh.languageapp.example/scan/abc")));
        assertTrue(noKey.isFinishing());
        // A segment that cannot be read as a number must not be advertised as the key 0.
        assertFalse(tokens().contains("0"));
    }
}
