/*
 * Tests whitelisting by QR code in Robolectric, with Wi-Fi Direct replaced by ShadowWifiDirect and
 * permissions and location enabled before each test. The teacher screen shows a QR code, which
 * scan decodes from its bitmap. The first test feeds that code to the camera screen, which opens
 * the spectator screen. The test then checks that the teacher's dialog names the stored device and
 * that "manage devices" lists it after resuming. The second test fakes nearby peers advertising
 * the key and checks that only an untrusted device with the matching key would be stored.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermeshautowhitelist;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;
import de.dortevo.university.mobile.languageapplication.AppTestCase;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Screen;
import de.dortevo.university.mobile.languageapplication.data.entity.MeshWhitelist;
import de.dortevo.university.mobile.languageapplication.mesh.ShadowWifiDirect;
import de.dortevo.university.mobile.languageapplication.mesh.tools.ServiceTxtMap;
import de.dortevo.university.mobile.languageapplication.observable.mesh.MeshObservable;
import de.dortevo.university.mobile.languageapplication.ui.qrcode.QrCodeScanActivity;
import de.dortevo.university.mobile.languageapplication.ui.scanmeshqrcode.ScanMeshQrCodeActivity;
import de.dortevo.university.mobile.languageapplication.ui.teachermanagedevices.TeacherManageDevicesActivity;
import de.dortevo.university.mobile.languageapplication.ui.widgets.qrcode.QrCodeView;
import de.dortevo.university.mobile.qrcode.QrCodeUtil;
import java.util.List;
import java.util.Map;
import org.jalvavo.instancefactory.Fi;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Whitelisting by QR: the teacher shows a key, a student's device that scanned it is stored as trusted. */
@Config(shadows = ShadowWifiDirect.class)
public class TeacherMeshAutoWhitelistTest extends AppTestCase {
    private final Application app = ApplicationProvider.getApplicationContext();

    @Before
    public void permissions() {
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Location services are switched on in the shadow LocationManager as well as granting
        // permissions, since a granted permission alone does not enable location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    /** From "manage devices" with no trusted device: its "add devices by QR code" button. */
    private TeacherMeshAutoWhitelistActivity openFromManageDevices(ActivityController<TeacherManageDevicesActivity> manage) {
        // The entry button is checked on the empty-list state, which shows the "no devices" text.
        assertTrue(Screen.read(manage.get()).contains(text(R.string.teacher_manage_devices_no_devices)));
        manage.get().findViewById(R.id.autoWhitelistButton).performClick();
        idle(1);
        Intent next = next(manage.get());
        assertEquals(TeacherMeshAutoWhitelistActivity.class.getName(), next.getComponent().getClassName());
        // Pauses the manage-devices controller before the next screen opens, so the test can later
        // resume it and watch it refresh.
        manage.pause();
        return open(TeacherMeshAutoWhitelistActivity.class, next, 1).get();
    }

    /** The next screen the activity opened (within a few seconds). */
    private static Intent next(Activity from) {
        // A one-element array lets the polling lambda store its result, since a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        // The result of until is ignored, so next returns null when nothing with a component was
        // started in time.
        until(30, () -> {
            Intent started = shadowOf(from).getNextStartedActivity();
            // Started intents with no component are skipped, so only an explicit screen launch is
            // returned.
            if (started != null && started.getComponent() != null) next[0] = started;
            return next[0] != null;
        });
        return next[0];
    }

    /** What a camera reads from the QR code the screen shows. */
    private static String scan(Activity screen) {
        QrCodeView qr = screen.findViewById(R.id.qrCodeView);
        // The QR drawable is produced later, so the helper polls for it before decoding its bitmap
        // with QrCodeUtil and blocking for the text.
        assertTrue(until(30, () -> qr.getQrCodeDrawable() != null));
        return QrCodeUtil.INSTANCE.readQRCode(((BitmapDrawable) qr.getQrCodeDrawable()).getBitmap()).blockingGet();
    }

    /** The dialog with this title that the screen shows (waiting up to seconds for it). */
    private static AlertDialog dialog(int seconds, String title) {
        AlertDialog[] shown = new AlertDialog[1];
        assertTrue(title, until(seconds, () -> {
            // Checks every shown dialog for its title view text, because other dialogs may have
            // been shown since; the last showing match wins.
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                TextView label = d.findViewById(R.id.alertTitle);
                if (d.isShowing() && label != null && title.contentEquals(label.getText())) shown[0] = (AlertDialog) d;
            }
            return shown[0] != null;
        }));
        return shown[0];
    }

    private static String text(int id) {
        return ApplicationProvider.getApplicationContext().getString(id);
    }

    private static List<MeshWhitelist> trusted() {
        // blockingGet waits for the whitelist read, so callers see the stored state at that
        // moment.
        return Fi.get(MeshObservable.class).fetchWhitelisted().blockingGet();
    }

    @Test
    public void aStudentWhoScansTheTeachersKeyBecomesATrustedDevice() {
        ActivityController<TeacherManageDevicesActivity> manage = open(TeacherManageDevicesActivity.class, new Intent(), 1);
        TeacherMeshAutoWhitelistActivity teacher = openFromManageDevices(manage);
        String code = scan(teacher);

        QrCodeScanActivity camera = open(QrCodeScanActivity.class, new Intent(), 1).get();
        camera.getViewModel().processQrCode(code);
        // next polls, so it finds the spectator intent even though the camera screen first asks
        // for its permission.
        Intent spectator = next(camera); // the camera asks for its permission first
        assertEquals(ScanMeshQrCodeActivity.class.getName(), spectator.getComponent().getClassName());
        open(ScanMeshQrCodeActivity.class, spectator, 1);

        // The "device scanned and processing" dialog appears once the student device has been
        // accepted, so the whitelist is read after it.
        AlertDialog accepted = dialog(25, "device scanned and processing");
        assertEquals(1, trusted().size());
        String student = trusted().get(0).name;
        // The dialog message must name the device that was stored.
        assertTrue(((TextView) accepted.findViewById(android.R.id.message)).getText().toString().contains(student));

        accepted.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // no other device: back to "manage devices"
        idle(1);
        // Pressing the negative button finishes the QR screen; resuming the paused controller then
        // has to show the new device.
        assertTrue(teacher.isFinishing());
        manage.resume();
        assertTrue(until(30, () -> Screen.read(manage.get()).contains(student)));
    }

    @Test
    public void onlyDevicesWithTheShownKeyAreAddedAndTrustedOnesOnlyOnce() {
        // Tablet 1 is trusted before the screen opens, so seeing it again with the right key must
        // not add it twice.
        Fi.get(MeshObservable.class).storeWhitelisted(List.of(new MeshWhitelist("02:00:00:00:00:71", "tablet 1"))).blockingGet();
        TeacherMeshAutoWhitelistActivity teacher = open(TeacherMeshAutoWhitelistActivity.class, new Intent(), 1).get();
        // Keeps only the text after the last slash of the scanned code as the key; for "a/b/c" the
        // result is "c".
        String key = scan(teacher).replaceAll(".*/", "");
        peer("02:00:00:00:00:71", "tablet 1", key);
        // Tablet 2 advertises the key with an extra "1", so its token does not match and it must
        // not be stored.
        peer("02:00:00:00:00:72", "tablet 2", key + "1");

        AlertDialog ignored = dialog(25, text(R.string.teacher_mesh_auto_whitelist_ignored_title));
        assertTrue(((TextView) ignored.findViewById(android.R.id.message)).getText().toString().contains("tablet 1"));
        // Only tablet 1 remains trusted: it was not duplicated, and tablet 2 was not added.
        assertEquals(1, trusted().size());
    }

    /** A nearby device running the app that advertises the spectator role with the token. */
    private static void peer(String address, String name, String token) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = address;
        device.deviceName = name;
        // The TXT map carries the role and token, which the teacher screen reads from peers it
        // discovers.
        ShadowWifiDirect.addPeer(device, ServiceTxtMap.generateServiceTxtMap(Map.of("role", "spectator", "token", token)));
    }
}
