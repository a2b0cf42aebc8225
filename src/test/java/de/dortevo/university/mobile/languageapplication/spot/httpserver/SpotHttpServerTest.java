/*
 * Runs a SpotHttpServer built from a named route set on a free port and talks to it with
 * LocalHttp. Every event the server emits is recorded, so a test can see which handler answered.
 * The tests check that the lower priority number wins between overlapping routes, and that the
 * catch-all file route passes on missing files. They check the three access levels: a device that
 * has identified, a valid token, and a token together with the salt. They also check the 404 for
 * unknown routes and the 503 for a failing handler. Before each test the instance factory is reset
 * and the endpoints are loaded, because the routes are built from them; after each test the server
 * is stopped.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver;

import de.dortevo.university.mobile.languageapplication.AppTestCase;
import de.dortevo.university.mobile.languageapplication.data.tools.Assets;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;
import de.dortevo.university.mobile.languageapplication.spot.LocalHttp;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.Event;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.subject.FetchSubjectsTestIdsEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import androidx.test.core.app.ApplicationProvider;
import org.jalvavo.instancefactory.Fi;
import org.jalvavo.instancefactory.InstanceFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The classroom server's rules: route order, the authorization types, unknown routes and failing handlers. */
public class SpotHttpServerTest extends AppTestCase {
    /**
     * Set by start; null when a test failed before starting a server.
     */
    private SpotHttpServer server;
    /**
     * A copy-on-write list, since events are added from the server's threads while the test thread
     * reads them.
     */
    private final List<Event> events = new CopyOnWriteArrayList<>();

    @Before
    public void routesFromTheCurrentEndpoints() {
        // Clearing first makes the endpoints, and so the routes, come from a fresh load instead of
        // instances left by an earlier test.
        InstanceFactory.clear();
        Fi.get(ApiEndpointsObservable.class).fetch().blockingGet();
    }

    @After
    public void stopServer() {
        // Only a started server is finished.
        if (server != null) server.finish();
    }

    private int start(String factory) {
        server = new SpotHttpServer(factory, 0);
        // Subscribing before run means no event from the first request is missed.
        server.events.subscribe(events::add);
        // run reports whether the server started; a false here stops the test before any request.
        assertTrue(server.run());
        return server.getListeningPort();
    }

    private static String token(int port) throws Exception {
        // Identifying returns the token in the "token" response header; later requests send it
        // back as a "token" request header.
        return LocalHttp.get(port, "/identify", "identity", "spot-capable-client").header("token");
    }

    @Test
    public void lowerPriorityNumberWinsAndAHandlerWithoutAnswerPassesOn() throws Exception {
        int port = start("default");
        String token = token(port);
        // "/subjects/testids" also fits "/subjects/{id}" (priority 1): the priority-0 route must take it
        LocalHttp.get(port, "/content/api/v1/subjects/testids?languageCode=en&chapterIndex=1", "token", token);
        // The recorded events serve as the failure message, so a failing run shows which handlers
        // did run.
        assertTrue(events.toString(), events.stream().anyMatch(e -> e instanceof FetchSubjectsTestIdsEvent));
        // Matched by simple class name; no event of the priority-1 subject route may appear.
        assertTrue(events.toString(), events.stream().noneMatch(e -> e.getClass().getSimpleName().equals("FetchSubjectEvent")));

        // the catch-all (99) serves files that exist and passes on the others, which end as unknown
        Files.writeString(new File(Assets.getFilesAbsolutePath(ApplicationProvider.getApplicationContext(), "/media/picture.svg")).toPath(), "<svg/>");
        // No token is sent: identifying at the start of this test is all the file route asks, and
        // the file exists, so its content comes back.
        assertEquals("<svg/>", LocalHttp.get(port, "/media/picture.svg").body);
        LocalHttp missing = LocalHttp.get(port, "/media/nothing.svg", "token", token);
        // The missing file is passed on and no later route answers it, so the request ends as a
        // 404.
        assertEquals(404, missing.code);
        assertTrue(missing.body, missing.body.contains("undefined_endpoint"));
    }

    @Test
    public void everyAuthorizationTypeRefusesAMissingOrWrongToken() throws Exception {
        int port = start("default");
        Files.writeString(new File(Assets.getFilesAbsolutePath(ApplicationProvider.getApplicationContext(), "/media/picture.svg")).toPath(), "<svg/>");
        // weak: the device must have identified at all
        assertEquals(401, LocalHttp.get(port, "/media/picture.svg").code);
        // Identifying here also meets the file route's check, which turns the same request into a
        // 200 at the end of this test.
        String token = token(port);
        // Both routes need the token itself: a request without one and a token with a character
        // appended both get 401. The right token gets any status but 401, since the route may
        // still answer with an error of its own.
        for (String path : new String[]{"/consumer-kit/latest_version", "/content/api/v1/methods"}) {
            assertEquals(path, 401, LocalHttp.get(port, path).code);
            assertEquals(path, 401, LocalHttp.get(port, path, "token", token + "x").code);
            assertTrue(path, LocalHttp.get(port, path, "token", token).code != 401);
        }
        assertEquals(200, LocalHttp.get(port, "/media/picture.svg").code);
    }

    @Test
    public void saltedRoutesNeedTheTokenAndTheSaltOfTheQrCode() throws Exception {
        int port = start("exchangeUsers");
        // The salt is the value clients must send, as they would read it from the QR code; the
        // batch list gives the export route something to export.
        server.setExtra("salt", "s4lt");
        server.setExtra("extraUserBatchesToExport", List.of(1L));
        String token = token(port);
        // Only the token together with the exact salt passes; the salt alone, the token alone, or
        // the token with a wrong salt all get 401.
        assertEquals(401, LocalHttp.get(port, "/export-user-proceed", "salt", "s4lt").code);
        assertEquals(401, LocalHttp.get(port, "/export-user-proceed", "token", token).code);
        assertEquals(401, LocalHttp.get(port, "/export-user-proceed", "token", token, "salt", "s4lx").code);
        assertTrue(LocalHttp.get(port, "/export-user-proceed", "token", token, "salt", "s4lt").code != 401);
    }

    @Test
    public void unknownRouteIs404AndAFailingHandler503() throws Exception {
        int port = start("shareApplication");
        // The shareApplication set has no identify route, so even that path is an unknown route
        // there.
        LocalHttp unknown = LocalHttp.get(port, "/identify");
        assertEquals(404, unknown.code);
        assertTrue(unknown.body, unknown.body.contains("undefined_endpoint"));
        // This route's handler fails, and the server answers 503 with unexpected_exception instead
        // of dropping the connection.
        LocalHttp failing = LocalHttp.get(port, "/runtime-error");
        assertEquals(503, failing.code);
        assertTrue(failing.body, failing.body.contains("unexpected_exception"));
    }
}
