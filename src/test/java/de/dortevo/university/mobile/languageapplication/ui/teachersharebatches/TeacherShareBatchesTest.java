/*
 * Checks that a teacher can share a stored group through a QR code that another teacher's device
 * scans and imports, and that the code hides while the device has no IPv4 address and returns once
 * it has one again. Both tests first open the share screen through shareAGroup, which grants the
 * permissions, turns location on, registers an anonymous teacher, stores a one-student group and
 * passes that group's id to the screen. Each test then polls the QR view, and its finally block
 * destroys the share screen's server before finishing the activity.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersharebatches;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.view.View;
import androidx.test.core.app.ApplicationProvider;
import de.dortevo.university.mobile.languageapplication.AppTestCase;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.LocalIpAddress;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserBatch;
import de.dortevo.university.mobile.languageapplication.data.entity.UserBatchResponse;
import de.dortevo.university.mobile.languageapplication.management.NetworkManager;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.batch.UserBatchProcessObservable;
import de.dortevo.university.mobile.languageapplication.spot.ClassroomWifi;
import de.dortevo.university.mobile.languageapplication.ui.qrcode.QrCodeScanActivity;
import de.dortevo.university.mobile.languageapplication.ui.teacherimportbatches.TeacherImportBatchesActivity;
import de.dortevo.university.mobile.languageapplication.ui.widgets.qrcode.QrCodeView;
import de.dortevo.university.mobile.qrcode.QrCodeUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import org.jalvavo.instancefactory.Fi;
import org.jalvavo.instancefactory.InstanceFactory;
import org.junit.Test;


import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A teacher hands a group to another teacher, who scans the QR code and imports it with its salt. */
public class TeacherShareBatchesTest extends AppTestCase {

    /**
     * The full round trip: the share screen renders a code, the code is decoded from its bitmap,
     * and the decoded text is fed to the scan screen, which has to open the import screen and
     * reach "complete".
     */
    @Test
    public void groupGoesToTheOtherTeacher() throws Exception {
        ClassroomWifi.join("Classroom");
        Application app = ApplicationProvider.getApplicationContext();
        // The classroom Wi-Fi is joined before the screen opens, so the screen can find an address
        // to put in the code.
        TeacherShareBatchesActivity share = shareAGroup(app);
        try {
            QrCodeView qr = share.findViewById(R.id.qrCodeView);
            // The drawable is drawn only after the screen has its address and server, so the test
            // polls until it exists and does not read it at once.
            assertTrue(until(30, () -> qr.getQrCodeDrawable() != null));
            // The code is decoded from the drawn bitmap rather than taken from the view model, so
            // the test checks what a camera would actually see.
            String code = QrCodeUtil.INSTANCE.readQRCode(((BitmapDrawable) qr.getQrCodeDrawable()).getBitmap()).blockingGet();
            assertTrue(code, code.matches("https://spot\\.languageapp\\.example/share/batches/127\\.0\\.0\\.1//\\w{10}"));

            QrCodeScanActivity scan = start(QrCodeScanActivity.class, new Intent(app, QrCodeScanActivity.class), 1);
            // The decoded text goes straight to the scan view model, which stands in for the
            // camera.
            scan.getViewModel().processQrCode(code);
            // Processing the code starts the next activity only after some delay, so the test
            // waits for a started intent before following it.
            assertTrue(until(30, () -> shadowOf(scan).peekNextStartedActivity() != null));
            Activity imports = follow(scan, 1);
            assertTrue(String.valueOf(imports), imports instanceof TeacherImportBatchesActivity);
            // The subscription may append from another thread while the polling lambda reads the
            // list, which is why it is a copy-on-write list.
            List<String> states = new CopyOnWriteArrayList<>();
            ((TeacherImportBatchesActivity) imports).getViewModel().state.subscribe(states::add);
            // The wait ends on either end state, so a failed import shows its list of states at
            // once instead of running out the wait; the next line then demands "complete".
            assertTrue(states.toString(), until(30, () -> states.contains("complete") || states.contains("fail")));
            assertTrue(states.toString(), states.contains("complete"));
        } finally {
            // This runs in finally, so a failed assertion does not leave the share screen's server
            // running into the next test.
            share.getViewModel().destroyServer();
            share.finish();
        }
    }

    @Test
    public void theCodeShowsAgainWhenTheAddressComesBack() throws Exception {
        ClassroomWifi.join("Classroom");
        Application app = ApplicationProvider.getApplicationContext();
        // The real addresses are read before the manager is replaced, so the override can hand
        // back exactly what the joined Wi-Fi gave.
        List<LocalIpAddress> addresses = Fi.get(NetworkManager.class).getLocalIp4Addresses();
        AtomicBoolean connected = new AtomicBoolean(true);
        // A NetworkManager whose address list depends on the connected flag is installed before
        // the share screen opens; clearing the flag makes the device report no IPv4 address.
        InstanceFactory.set(new NetworkManager(app) {
            @Override
            public List<LocalIpAddress> getLocalIp4Addresses() {
                // When the flag is cleared, the list is empty rather than null.
                return connected.get() ? addresses : List.of();
            }
        }, NetworkManager.class);
        TeacherShareBatchesActivity share = shareAGroup(app);
        try {
            QrCodeView qr = share.findViewById(R.id.qrCodeView);
            assertTrue(until(30, () -> qr.getQrCodeDrawable() != null));
            connected.set(false); // the Wi-Fi drops: no address to put in the code
            // With no address the screen hides the code entirely instead of showing a stale one.
            assertTrue(until(30, () -> qr.getVisibility() == View.GONE));
            connected.set(true);
            // Restoring the addresses has to bring the same view back to VISIBLE without reopening
            // the screen.
            assertTrue("the code is shown again", until(30, () -> qr.getVisibility() == View.VISIBLE));
        } finally {
            share.getViewModel().destroyServer();
            share.finish();
        }
    }

    /** A teacher's stored group of one student, opened on the share screen. */
    private static TeacherShareBatchesActivity shareAGroup(Application app) {
        // The camera permission is granted together with the location and nearby-devices
        // permissions, and location is switched on in the next line.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.CAMERA);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // The teacher is an anonymous user registered on the spot; the group is stored under that
        // user.
        User teacher = Fi.get(UserAuthenticationObservable.class).registerAnonymous().blockingGet();
        // One generated student, "anna", with her key, is stored as a finished batch; the id of
        // the creation batch that comes back is the group the screen shares.
        long group = Fi.get(UserBatchProcessObservable.class).storeGeneratedUsers(
                new UserBatchResponse(1, "DONE", List.of(new UserBatch(new User("s-1", "anna", null, "GENERATED", null, null), "key-anna"))),
                teacher, "Class 3B", 0xFF00AA00, "star", 0L).blockingGet().creationBatch.id;

        // A List.of value has the static type List, which matches no putExtra overload, so it is
        // copied into an ArrayList, which goes through the Serializable overload under the "ids"
        // key.
        ArrayList<Long> ids = new ArrayList<>(List.of(group));
        return start(TeacherShareBatchesActivity.class,
                new Intent(app, TeacherShareBatchesActivity.class).putExtra("ids", ids), 3);
    }
}
