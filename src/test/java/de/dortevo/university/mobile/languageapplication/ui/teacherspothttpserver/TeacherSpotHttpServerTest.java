/*
 * Drives the teacher's classroom HTTP server screen in-process and talks to it as students do,
 * with plain HTTP requests to port 8192 on the loopback address. prepareTeacher grants the
 * location permissions, turns location on and stores a classroom configuration; each test then
 * opens the server screen and sends its requests. One test renames the classroom and turns
 * downloads off through the configuration screen first, then checks that a client must identify
 * itself to get a token and must send that token for later requests. The other checks that a
 * request for a subject that cannot be loaded still shows up in the screen's client events. Both
 * tests destroy the server in finally before finishing the activity.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import androidx.test.core.app.ApplicationProvider;
import de.dortevo.university.mobile.languageapplication.AppTestCase;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Screen;
import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.entity.ConsumerKitWrapper;
import de.dortevo.university.mobile.languageapplication.data.entity.SpotServerConfiguration;
import de.dortevo.university.mobile.languageapplication.observable.spotconfiguration.SpotConfigurationObservable;
import de.dortevo.university.mobile.languageapplication.spot.ClassroomWifi;
import de.dortevo.university.mobile.languageapplication.spot.LocalHttp;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.subject.FetchSubjectEvent;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserverconfiguration.TeacherSpotHttpServerConfigurationActivity;
import org.jalvavo.instancefactory.Fi;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The teacher opens the classroom server screen; students on 127.0.0.1 talk to it on :8192. */
public class TeacherSpotHttpServerTest extends AppTestCase {

    /** The teacher's device as the screen needs it: location permissions, location on, a configured classroom. */
    public static void prepareTeacher(String name, String features, String options) {
        Application app = ApplicationProvider.getApplicationContext();
        // Unlike the share test, the camera permission is not granted here, because the server
        // screen does not scan codes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // The configuration is stored and awaited before returning, so a screen opened afterwards
        // reads it.
        Fi.get(SpotConfigurationObservable.class).store(new SpotServerConfiguration(name, features, options)).blockingGet();
    }

    /**
     * Two things reach the running server here: what the configuration screen saved and a consumer
     * kit row; the test checks that both are served to students.
     */
    @Test
    public void serverAnswersStudentsFromTheTeachersData() throws Exception {
        ClassroomWifi.join("Classroom");
        // The stored name "Room 1" is replaced by the configuration screen below, so the server
        // screen later showing "Room 7" proves that the save went through.
        prepareTeacher("Room 1", null, "subject=1");
        Application app = ApplicationProvider.getApplicationContext();
        // the teacher names the classroom and turns downloads off on the configuration screen
        TeacherSpotHttpServerConfigurationActivity configuration = start(TeacherSpotHttpServerConfigurationActivity.class,
                new Intent(app, TeacherSpotHttpServerConfigurationActivity.class), 2);
        ((EditText) configuration.findViewById(R.id.name)).setText("Room 7");
        ((CompoundButton) configuration.findViewById(R.id.noDownloadsEnabled)).setChecked(true);
        // Saving finishes the configuration screen, and the test waits for that before it opens
        // the server, so the new name is stored by then.
        configuration.findViewById(R.id.saveConfiguration).performClick();
        assertTrue("saving closes the screen", until(30, configuration::isFinishing));
        // The consumer kit row is written on the io scheduler and awaited, so version "3.2.1"
        // exists before any request for it.
        Completable.fromAction(() -> Fi.get(ApplicationDatabase.class).consumerKitWrapperDao()
                .store(new ConsumerKitWrapper("public", "3.2.1", "kit.zip"))).subscribeOn(Schedulers.io()).blockingAwait();
        TeacherSpotHttpServerActivity activity = start(TeacherSpotHttpServerActivity.class,
                new Intent(app, TeacherSpotHttpServerActivity.class), 3);
        try {
            // The screen has to show the new name, the loopback address and a stop button
            // together; the screen text is the failure message.
            assertTrue(Screen.text(activity), Screen.read(activity).containsAll(List.of("Room 7", "Addresses: 127.0.0.1", "[button] Stop server")));

            // A request without the "identity" header gets no token back.
            LocalHttp stranger = LocalHttp.get(8192, "/identify");
            assertNull(stranger.header("token"));

            // The "identity" header with the value "spot-capable-client" is what makes the server
            // answer with a token header and the classroom as JSON.
            LocalHttp identify = LocalHttp.get(8192, "/identify", "identity", "spot-capable-client");
            String token = identify.header("token");
            JSONObject classroom = new JSONObject(identify.body);
            assertEquals("Room 7", classroom.getString("name"));
            // Ticking the no-downloads box saves "noDownloads" as the features, which started out
            // as null.
            assertEquals("noDownloads", classroom.getString("features"));

            // Without the token the version request is refused with 401; the same request with the
            // token below gets 200 and the stored version as its body.
            assertEquals(401, LocalHttp.get(8192, "/consumer-kit/latest_version").code);
            LocalHttp version = LocalHttp.get(8192, "/consumer-kit/latest_version", "token", token);
            assertEquals(200, version.code);
            assertEquals("3.2.1", version.body);

            // This wait is not asserted; the assertTrue that follows checks the same text and
            // reports the whole screen if it never appeared.
            until(30, () -> Screen.read(activity).contains("[button] Connected devices: 1"));
            assertTrue(Screen.text(activity), Screen.read(activity).contains("[button] Connected devices: 1"));
        } finally {
            // The server is destroyed in finally, so port 8192 is released even when an assertion
            // fails.
            activity.getViewModel().destroyServer(); // what its onDestroy does first
            activity.finish();
        }
    }

    /**
     * Subject 99 cannot be served, yet the request still has to be recorded as a FetchSubjectEvent
     * with that id.
     */
    @Test
    public void aStudentsFetchOfASubjectTheTeacherCannotLoadStillShowsInTheEvents() throws Exception {
        ClassroomWifi.join("Classroom");
        prepareTeacher("Room 1", null, "subject=1");
        Application app = ApplicationProvider.getApplicationContext();
        TeacherSpotHttpServerActivity activity = start(TeacherSpotHttpServerActivity.class,
                new Intent(app, TeacherSpotHttpServerActivity.class), 3);
        AtomicReference<List<ClientEvent>> events = new AtomicReference<>(List.of());
        // Each emitted list is copied, so the polling below reads a fixed snapshot while the
        // server keeps adding events.
        activity.getViewModel().getSpotClientEvents().subscribe(list -> events.set(List.copyOf(list)));
        try {
            // A token is needed first; without one the subject request would not get through, as
            // the 401 in the other test shows.
            String token = LocalHttp.get(8192, "/identify", "identity", "spot-capable-client").header("token");
            // subject 99 is neither on the teacher's device nor on the backend
            LocalHttp.get(8192, "/content/api/v1/subjects/99", "token", token);

            // The wait checks only that the event appears; the HTTP reply to the subject request
            // is not checked.
            assertTrue(events.toString(), until(30, () -> events.get().stream()
                    .anyMatch(e -> e instanceof FetchSubjectEvent && ((FetchSubjectEvent) e).subjectId == 99)));
        } finally {
            activity.getViewModel().destroyServer(); // what its onDestroy does first
            activity.finish();
        }
    }
}
