/*
 * Drives a classroom join from start to end inside one Robolectric process. A teacher screen
 * starts the server and draws a QR code, and the test reads that code back from the bitmap. It
 * then feeds the code to the student's scan screen and follows the started activities until the
 * join screen hands over to the splash screen. The before-hook puts the device on a classroom
 * Wi-Fi. The after-hook disconnects the shared SpotClient, clears runtime features, resets the
 * database and unsets the server instance, so each test starts from the same global state.
 */
package de.dortevo.university.mobile.languageapplication.ui.connecttospotnetwork;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import androidx.test.core.app.ApplicationProvider;
import de.dortevo.university.mobile.languageapplication.AppTestCase;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.feature.Feature;
import de.dortevo.university.mobile.languageapplication.feature.RuntimeFeatures;
import de.dortevo.university.mobile.languageapplication.management.SessionDataKeeperManager;
import de.dortevo.university.mobile.languageapplication.spot.ClassroomWifi;
import de.dortevo.university.mobile.languageapplication.spot.client.SpotClient;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SpotHttpServerInstance;
import de.dortevo.university.mobile.languageapplication.ui.qrcode.QrCodeScanActivity;
import de.dortevo.university.mobile.languageapplication.ui.splashscreen.SplashScreenActivity;
import de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.TeacherSpotHttpServerActivity;
import de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.TeacherSpotHttpServerTest;
import de.dortevo.university.mobile.languageapplication.ui.widgets.qrcode.QrCodeView;
import de.dortevo.university.mobile.qrcode.QrCodeUtil;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;
import java.util.concurrent.TimeUnit;
import org.jalvavo.instancefactory.Fi;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A student joins the classroom whose QR code the teacher's server screen shows (both devices on 127.0.0.1). */
public class ConnectToSpotNetworkTest extends AppTestCase {

    @Before
    public void classroomWifi() throws Exception {
        // The first test expects this network name as the last segment of the shown code, while
        // the second calls join(null) so the name segment is empty.
        ClassroomWifi.join("Classroom");
    }

    @After
    public void leaveClassroom() {
        // onErrorComplete turns a failed or pointless disconnect into completion, so teardown goes
        // on and the resets below still run.
        Fi.get(SpotClient.class).disconnect().onErrorComplete().blockingGet();
        // Features such as noDownloads, switched on by a scanned code, would otherwise carry into
        // the next test.
        RuntimeFeatures.clear();
        ApplicationDatabase.changeDatabase(null);
        // The server instance is process-wide, so unsetting it keeps a later test's student from
        // finding a running server.
        SpotHttpServerInstance.unset();
    }

    /** The text of the students' QR code that the teacher's server screen shows. */
    private static String shownCode(TeacherSpotHttpServerActivity teacher) {
        // Takes the drawable the QrCodeView shows, and the cast expects a BitmapDrawable, so any
        // other drawable type throws ClassCastException.
        Bitmap shown = ((BitmapDrawable) ((QrCodeView) teacher.findViewById(R.id.qrCodeView)).getQrCodeDrawable()).getBitmap();
        // Decoding the drawn bitmap checks that the rendered image itself carries the link, not
        // only the view model's value.
        return QrCodeUtil.INSTANCE.readQRCode(shown).blockingGet();
    }

    /** The student's device scans the code: it runs no classroom server and lets the app use the camera. */
    private static Activity scan(Application app, String code) throws Exception {
        // Teacher and student share this process, so unsetting the instance makes this screen
        // behave as a device without a classroom server; the teacher's server keeps running until
        // the test's finally block.
        SpotHttpServerInstance.unset();
        // The permission is granted before the screen starts, as on a device where the student
        // already allowed the camera.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        QrCodeScanActivity scan = start(QrCodeScanActivity.class, new Intent(app, QrCodeScanActivity.class), 1);
        // The code goes straight to the view model, without any camera frame.
        scan.getViewModel().processQrCode(code);
        // Processing runs asynchronously, so this waits for the scan screen to start its next
        // activity before following it.
        assertTrue(until(30, () -> shadowOf(scan).peekNextStartedActivity() != null));
        Activity join = follow(scan, 1);
        // String.valueOf puts the activity actually reached, or null, into the failure message.
        assertTrue(String.valueOf(join), join instanceof ConnectToSpotNetworkActivity);
        return join;
    }

    @Test
    public void studentJoinsByTheTeachersQrCode() throws Exception {
        // Room "Room 7" with the noDownloads feature and subject 1, which the last two assertions
        // expect the student to receive through the scanned code.
        TeacherSpotHttpServerTest.prepareTeacher("Room 7", "noDownloads", "subject=1");
        Application app = ApplicationProvider.getApplicationContext();
        TeacherSpotHttpServerActivity teacher = start(TeacherSpotHttpServerActivity.class,
                new Intent(app, TeacherSpotHttpServerActivity.class), 3);
        try {
            String code = shownCode(teacher);
            assertEquals("https://spot.example/client/127.0.0.1/Classroom", code);

            Activity join = scan(app, code);
            // Waits for the join screen's next activity, which the next line requires to be the
            // splash screen.
            assertTrue(until(30, () -> shadowOf(join).peekNextStartedActivity() != null));
            assertEquals(SplashScreenActivity.class.getName(), shadowOf(join).getNextStartedActivity().getComponent().getClassName());
            // The same SpotClient from the instance factory served the join, so its state is
            // checked directly.
            assertTrue(Fi.get(SpotClient.class).isConnectedTo("127.0.0.1"));
            assertTrue(RuntimeFeatures.isEnabled(Feature.noDownloads));
            assertEquals("1", Fi.get(SessionDataKeeperManager.class).getForcedSubject());
        } finally {
            teacher.getViewModel().destroyServer(); // what its onDestroy does first
            teacher.finish();
        }
    }

    @Test
    public void studentJoinsTheTeachersHotspotFirst() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ClassroomWifi.join(null); // the teacher's phone is the local-only hotspot, on no Wi-Fi itself
        TeacherSpotHttpServerTest.prepareTeacher("Room 7", "", "");
        TeacherSpotHttpServerActivity teacher = start(TeacherSpotHttpServerActivity.class,
                new Intent(app, TeacherSpotHttpServerActivity.class), 3);
        try {
            // The credentials are published as "name;passphrase", which the shown code then
            // carries unchanged.
            teacher.getViewModel().getLocalWifiHotspotCredentials().onNext("Hotspot 7;secret77");
            idle(2);
            String code = shownCode(teacher);
            // With no Wi-Fi name the name segment is empty, which gives the double slash, and the
            // hotspot credentials follow as the last segment.
            assertEquals("https://spot.example/client/127.0.0.1//Hotspot 7;secret77", code);

            Activity join = scan(app, code);
            // get(1) expects the join screen to post at least two suggestions, with the second one
            // holding the hotspot's SSID and passphrase.
            WifiNetworkSuggestion wpa2 = wifi.getNetworkSuggestions().get(1);
            assertEquals("Hotspot 7", wpa2.getSsid());
            assertEquals("secret77", wpa2.getPassphrase());

            // the system joins the suggested network; the screen looks for the server 15 s later
            WifiInfo joined = ShadowWifiInfo.newInstance();
            // The SSID is wrapped in double quotes, the form WifiInfo reports for a name that
            // reads as UTF-8 text.
            shadowOf(joined).setSSID("\"Hotspot 7\"");
            // COMPLETED marks the association as finished, as after a real join.
            shadowOf(joined).setSupplicantState(SupplicantState.COMPLETED);
            shadowOf(wifi).setConnectionInfo(joined);
            TestScheduler clock = new TestScheduler();
            // Installed before the broadcast, so the delay the screen schedules on the computation
            // scheduler runs on this clock and not in real time.
            RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
            app.sendBroadcast(new Intent(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION));
            idle(1);
            // Reset once the delay is scheduled, so later server and client work gets real
            // computation threads while the clock keeps the task already queued on it.
            RxJavaPlugins.setComputationSchedulerHandler(null);
            // Moves the clock past the 15 s delay, and TestScheduler runs the due task on this
            // thread.
            clock.advanceTimeBy(15, TimeUnit.SECONDS);
            assertTrue(until(30, () -> shadowOf(join).peekNextStartedActivity() != null));
            assertEquals(SplashScreenActivity.class.getName(), shadowOf(join).getNextStartedActivity().getComponent().getClassName());
            assertTrue(Fi.get(SpotClient.class).isConnectedTo("127.0.0.1"));
        } finally {
            // Reset again here because an assertion may throw between installing and resetting the
            // handler.
            RxJavaPlugins.setComputationSchedulerHandler(null);
            teacher.getViewModel().destroyServer(); // what its onDestroy does first
            teacher.finish();
        }
    }
}
