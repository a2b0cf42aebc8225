package de.dortevo.university.mobile.languageapplication.ui.mesh;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import de.dortevo.university.mobile.languageapplication.AppTestCase;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;
import de.dortevo.university.mobile.languageapplication.data.entity.MeshWhitelist;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.mesh.ShadowWifiDirect;
import de.dortevo.university.mobile.languageapplication.mesh.tools.ServiceTxtMap;
import de.dortevo.university.mobile.languageapplication.observable.mesh.MeshObservable;
import de.dortevo.university.mobile.languageapplication.ui.splashscreen.SplashScreenActivity;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.jalvavo.instancefactory.Fi;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The mesh sync screen as the teacher's alarm opens it (server) and as a student's camera opens the teacher's
 * code (client). Wi-Fi Direct is ShadowWifiDirect; the protocol runs on the app's own ports on 127.0.0.1.
 */
@Config(shadows = ShadowWifiDirect.class)
public class MeshActivityTest extends AppTestCase {
    private static final String STUDENT = "02:00:00:00:00:02"; // the second device that starts Wi-Fi Direct

    private final Application app = ApplicationProvider.getApplicationContext();
    private MeshActivity teacher;
    private MeshActivity student;

    @Before
    public void device() {
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // the mesh ports are fixed: wait while another test run on this machine holds them
        assertTrue(until(60, () -> free(36725) && free(36724)));
    }

    private static boolean free(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private MeshActivity open(Intent intent) {
        return open(MeshActivity.class, intent, 0).get();
    }

    private static String log(MeshActivity screen) {
        return ((TextView) screen.findViewById(R.id.status)).getText().toString();
    }

    /** Waits until the screen's status log shows the line. */
    private void shows(MeshActivity screen, String line, int seconds) {
        until(seconds, () -> log(screen).contains(line));
        assertTrue("teacher:\n" + log(teacher) + "student:\n" + log(student), log(screen).contains(line));
    }

    private static String scan(ImageView qrCode) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) qrCode.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // the code as generated, not a photo of it, is read as a pure barcode: read as a photo, one code in a few hundred
        // failed beside the icon in its middle
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    /**
     * The teacher's alarm opens the server screen, the student's camera opens the code it shows, and the teacher taps
     * the code and confirms: collect.
     */
    private void startSync() throws Exception {
        teacher = open(new Intent(app, MeshActivity.class).putExtra("role", "server").putExtra("hideHeader", true));
        ImageView qrCode = teacher.findViewById(R.id.qrCodeView);
        assertTrue(until(30, () -> qrCode.getVisibility() == View.VISIBLE && qrCode.getDrawable() != null));
        String link = scan(qrCode);
        assertTrue(link, link.matches("https://mesh\\.languageapp\\.example/client/\\d+"));
        student = open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        qrCode.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static <T> T io(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work); // Room refuses the main thread
        new Thread(task).start();
        return task.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void aStudentWhoScansTheTeachersCodeHandsInProgressAndGetsTheContent() throws Exception {
        ApplicationDatabase db = Fi.get(ApplicationDatabase.class);
        io(() -> { // the student's progress, kept on the device until it is handed in
            db.userDao().keep(new User("u1", "anna", null, User.SIGNED_UP, "token", "refresh", true));
            return db.lrsProgressDao().store(new LrsProgress("u1", "POST", "{}", "http://127.0.0.1/statements", "{}", new Date()));
        });
        WifiP2pDevice stranger = new WifiP2pDevice(); // a student who did not scan this teacher's code
        stranger.deviceAddress = "02:00:00:00:00:99";
        stranger.deviceName = "tablet 9";
        stranger.status = WifiP2pDevice.AVAILABLE;
        ShadowWifiDirect.addPeer(stranger, ServiceTxtMap.generateServiceTxtMap(Map.of("role", "client", "token", "0")));
        File bundle = new File(de.dortevo.university.mobile.languageapplication.data.tools.Context.getFilesDir(app), "chapter7_offlinebundle");
        Files.write(bundle.toPath(), new byte[]{7, 7, 7, 7, 7});

        startSync();

        shows(teacher, "All metadata collected from " + STUDENT, 20);
        shows(teacher, "Client [ mac address: " + STUDENT + ", name: device 2 ] tries to connect with qr code token, added.", 0);
        List<MeshWhitelist> whitelisted = Fi.get(MeshObservable.class).fetchWhitelisted().blockingGet();
        assertEquals(STUDENT, whitelisted.get(0).macAddress);

        // propagate follows by itself once every whitelisted device has handed in (the teacher's whitelist: this student)
        shows(teacher, "All content sent to " + STUDENT, 20);
        shows(student, "Import exported content metadata", 0); // the content archive arrived
        shows(student, "Offered file is not needed", 0); // one device here: it holds the bundle already
        assertTrue(io(() -> db.lrsProgressDao().fetchAll()).isEmpty()); // handed in, the teacher's progress imported
        assertEquals(1, ((ProgressBar) student.findViewById(R.id.filesProgress)).getMax());
        assertTrue(until(30, teacher::isFinishing)); // complete
        assertEquals(100, ((ProgressBar) student.findViewById(R.id.progressPercentages)).getProgress());
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(student).getNextStartedActivity().getComponent().getClassName());

        shows(teacher, "Client [ mac address: 02:00:00:00:00:99, name: tablet 9 ] is not identified", 0);
        assertFalse(log(teacher), log(teacher).contains("Offer connection to tablet 9"));
    }

    @Test
    public void theLouderSoundForTheSyncGivesBackTheDevicesVolumesWhenTurnedOff() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 2, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 3, 0);
        teacher = open(new Intent(app, MeshActivity.class).putExtra("role", "server").putExtra("hideHeader", true));
        CheckBox louder = teacher.findViewById(R.id.audioIncrease);

        louder.performClick();
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
        louder.performClick();
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }

    @Test
    public void whenTheStudentsTabletOwnsTheGroupTheTeacherReachesItThroughTheReversedSocket() throws Exception {
        ShadowWifiDirect.peerOwnsGroups();
        startSync();

        shows(student, "address confirmed, client will connect to server 127.0.0.1", 20);
        shows(teacher, "All metadata collected from " + STUDENT, 10);
    }
}
