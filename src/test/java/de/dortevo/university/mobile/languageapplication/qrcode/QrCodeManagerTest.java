/*
 * Feeds code strings to one QrCodeManager and reads the states it emits through its state
 * subscription. scan returns the first state other than PROCESSING, SCANNING or UPDATE, so each
 * assertion sees the outcome of one code, and rescan waits for SCANNING after a failure. The first
 * test calls onDestroy before each further code. After every test the spot server instance is
 * unset and onDestroy is called.
 */
package de.dortevo.university.mobile.languageapplication.qrcode;

import de.dortevo.university.mobile.languageapplication.AppTestCase;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import de.dortevo.university.mobile.languageapplication.qrcode.exceptions.QrCodeSpotIsCurrentlyOnException;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SpotHttpServer;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SpotHttpServerInstance;
import de.dortevo.university.mobile.languageapplication.ui.settings.AdvancedSettingsActivity;
import de.dortevo.university.mobile.languageapplication.ui.connecttospotnetwork.ConnectToSpotNetworkActivity;
import de.dortevo.university.mobile.languageapplication.ui.mesh.MeshActivity;
import de.dortevo.university.mobile.languageapplication.ui.scanmeshqrcode.ScanMeshQrCodeActivity;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.jalvavo.instancefactory.Fi;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Each handler of QrCodeManager takes the codes it is written for; the others fall through to a failure. */
public class QrCodeManagerTest extends AppTestCase {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own manager and
     * state list.
     */
    private final QrCodeManager manager = new QrCodeManager();
    private final List<QrState> states = new CopyOnWriteArrayList<>();

    {
        // Subscribed in an instance initializer, so states are collected from the first scan on.
        manager.state.subscribe(states::add);
    }

    @After
    public void noServer() {
        SpotHttpServerInstance.unset();
        manager.onDestroy();
    }

    /** Scans the code and returns the state that ends its processing (success, redirect or a failure). */
    private QrState scan(String code) throws InterruptedException {
        // Clears earlier states so a result of a previous code is not returned for this one.
        states.clear();
        manager.processCode(code);
        // Checks up to 100 times at 100 ms, about ten seconds, and returns the first final state
        // in emission order.
        for (int i = 0; i < 100; i++) {
            for (QrState state : states) {
                if (!state.state.equals(QrState.PROCESSING) && !state.state.equals(QrState.SCANNING)
                        && !state.state.equals(QrState.UPDATE)) return state;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no result for " + code + ": " + states);
    }

    /** Waits until the manager scans again after a failure. */
    private void rescan() throws InterruptedException {
        // Checks up to 40 times at 100 ms for the latest state to be SCANNING, and returns without
        // failing if it never is.
        for (int i = 0; i < 40 && !states.get(states.size() - 1).state.equals(QrState.SCANNING); i++) Thread.sleep(100);
    }

    @Test
    public void eachHandlerTakesItsCodes() throws Exception {
        // A "client" code with 4711 redirects to MeshActivity, with role and random as parameters.
        QrState mesh = scan("https://mesh.languageapp.example/client/4711");
        assertEquals(MeshActivity.class, mesh.activityClass);
        assertEquals("4711", mesh.redirectParameters.get("random"));
        assertEquals("client", mesh.redirectParameters.get("role"));

        manager.onDestroy();
        // A "scan" code redirects to ScanMeshQrCodeActivity instead.
        QrState spectator = scan("https://mesh.languageapp.example/scan/815");
        assertEquals(ScanMeshQrCodeActivity.class, spectator.activityClass);
        assertEquals("815", spectator.redirectParameters.get("random"));

        manager.onDestroy();
        QrState classroomWithWifi = scan("https://spot.example/client/127.0.0.1//Room;pw");
        assertEquals(QrState.REDIRECT, classroomWithWifi.state);
        assertEquals(ConnectToSpotNetworkActivity.class, classroomWithWifi.activityClass);
        assertEquals("127.0.0.1//Room;pw", classroomWithWifi.redirectParameters.get("extra"));

        manager.onDestroy();
        // After the "opn_advncd_sttngs/" prefix, "debug" is handed on in additionalParameters.
        QrState settings = scan("opn_advncd_sttngs/debug");
        assertEquals(AdvancedSettingsActivity.class, settings.activityClass);
        assertEquals("debug", settings.additionalParameters.get("qrCodeAdvancedSettings"));

        manager.onDestroy();
        // An anonymous user is registered first; the code then ends in SUCCESS with the part after
        // "to_teacher_", here "C0DE".
        Fi.get(UserAuthenticationObservable.class).registerAnonymous().blockingGet();
        QrState teacher = scan("to_teacher_C0DE");
        assertEquals(QrState.SUCCESS, teacher.state);
        assertEquals("C0DE", teacher.additionalParameters.get("qrCodeAddTeacherPermission"));

        manager.onDestroy();
        // Text that no handler takes falls through to FAILURE.
        assertEquals(QrState.FAILURE, scan("no code of this app").state);
    }

    @Test
    public void classroomCodeIsRefusedWhileThisDeviceRunsAServerAndRedirectsAfterTwoMisses() throws Exception {
        // A SpotHttpServer set on this device makes a classroom code fail with
        // QrCodeSpotIsCurrentlyOnException.
        SpotHttpServerInstance.set(new SpotHttpServer("default", 0));
        QrState refused = scan("https://spot.example/client/127.0.0.1/Room");
        assertTrue(refused.additionalParameters.get("exception") instanceof QrCodeSpotIsCurrentlyOnException);
        rescan();

        // no server answers on 127.0.0.1:8192: twice a failure (the first offers nearby classrooms), then the join screen
        SpotHttpServerInstance.unset();
        assertEquals(QrState.FAILURE, scan("https://spot.example/client/127.0.0.1/Room").state);
        // The collected states are the assertion message, so a failure shows everything that was
        // emitted.
        assertTrue(states.toString(), states.stream().anyMatch(s -> s.state.equals(QrState.UPDATE)
                && Boolean.TRUE.equals(s.additionalParameters.get("nearbyClassroom"))));
        rescan();
        assertEquals(QrState.FAILURE, scan("https://spot.example/client/127.0.0.1/Room").state);
        rescan();
        // The third miss in a row redirects to ConnectToSpotNetworkActivity instead of failing.
        QrState third = scan("https://spot.example/client/127.0.0.1/Room");
        assertEquals(QrState.REDIRECT, third.state);
        assertEquals(ConnectToSpotNetworkActivity.class, third.activityClass);
    }
}
