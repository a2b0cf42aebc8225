/*
 * Runs the teacher's mesh lifecycle against a real socket Server on a free loopback port, and
 * plays a student by pairing a client lifecycle with a socket Client that answers Waiting with
 * Identify. The teacher's hook overrides record what they hear in teacherSaw and the student's in
 * studentSaw. Every Info pushed into the shared subject lands in log, which failing assertions
 * print. The first test needs a strict order: the server must accept connections, the teacher must
 * reach collecting before the student connects, and the student reconnects only once propagation
 * is prepared.
 */
package de.dortevo.university.mobile.languageapplication.mesh;

import android.content.Context;
import androidx.test.core.app.ApplicationProvider;
import de.dortevo.university.mobile.languageapplication.AppTestCase;
import de.dortevo.university.mobile.languageapplication.mesh.info.Info;
import de.dortevo.university.mobile.languageapplication.protokol.Client;
import de.dortevo.university.mobile.languageapplication.protokol.Constants;
import de.dortevo.university.mobile.languageapplication.protokol.Server;
import de.dortevo.university.mobile.languageapplication.protokol.command.Identify;
import de.dortevo.university.mobile.languageapplication.protokol.command.Waiting;
import de.dortevo.university.mobile.languageapplication.protokol.event.AcceptingConnections;
import de.dortevo.university.mobile.languageapplication.protokol.event.CommandMessageReceived;
import android.net.wifi.p2p.WifiP2pDevice;
import de.dortevo.university.mobile.languageapplication.data.entity.MeshSettings;
import de.dortevo.university.mobile.languageapplication.observable.mesh.MeshObservable;
import java.util.Map;
import org.jalvavo.instancefactory.Fi;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import io.reactivex.rxjava3.subjects.PublishSubject;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The teacher's mesh lifecycle (collect, then propagate) and a student's, talking through the
 * protokol commands over a socket on 127.0.0.1. The whole sync through the screens is MeshActivityTest;
 * its two screens share one app's storage, so there the student already holds the teacher's bundle.
 * Here the bundle lies outside the student's files, so it is accepted, sent and stored.
 */
public class MeshSyncTest extends AppTestCase {
    /**
     * The teacher's stated hook is expected to report this address although the student names
     * itself only "tablet 7", so it must equal what setDeviceMacAddress receives.
     */
    private static final String STUDENT = "02:00:00:00:00:07";

    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * One subject is handed to both lifecycles, so the teacher's and student's messages interleave
     * in log.
     */
    private final PublishSubject<Info> info = PublishSubject.create();
    /**
     * These lists are copy-on-write because event callbacks append to them while the polling
     * assertions read them.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final List<String> teacherSaw = new CopyOnWriteArrayList<>();
    private final List<String> studentSaw = new CopyOnWriteArrayList<>();
    private Server socketServer;
    private de.dortevo.university.mobile.languageapplication.mesh.lifecycle.server.Server teacher;
    private Client socket;
    /**
     * Assigned by the teacher subclass's initializer; it turns true once changeLog is non-null.
     */
    private BooleanSupplier prepared;

    {
        // Subscribed in the instance initializer, before either lifecycle exists, so no early
        // message is lost.
        info.subscribe(i -> log.add(i.toString()));
    }

    @After
    public void close() {
        // Each field is null-checked because the whitelist test sets none of them; the student
        // socket stops before the teacher and server it talks to.
        if (socket != null) socket.stop();
        if (teacher != null) teacher.onDestroy();
        if (socketServer != null) socketServer.stop();
        // Undoes Constants.initialize so the next test starts from a clean state.
        Constants.reset();
    }

    /** A student device connecting the way mesh.Client does: it identifies on the first Waiting. */
    private void connectStudent(int port) {
        // A fresh socket per visit; the field is overwritten on reconnect, after the earlier one
        // was stopped.
        socket = new Client(new InetSocketAddress("127.0.0.1", port));
        de.dortevo.university.mobile.languageapplication.mesh.lifecycle.client.Client student =
                new de.dortevo.university.mobile.languageapplication.mesh.lifecycle.client.Client(info, socket) {
                    @Override public void collecting() { studentSaw.add("collecting"); }
                    @Override public void propagating() { studentSaw.add("propagating"); }
                    @Override public void logging() { studentSaw.add("logging"); }
                    @Override public void complete() { studentSaw.add("complete"); }
                };
        // The lifecycle sees each event first, and Identify is sent on every Waiting the server
        // sends.
        socket.event.subscribe(event -> {
            student.handle(event);
            if (event instanceof CommandMessageReceived && ((CommandMessageReceived) event).message instanceof Waiting) {
                socket.getController().writer.send(new Identify("tablet 7"));
            }
        });
        // Started only after subscribing, so the first Waiting is not missed.
        socket.start();
    }

    @Test
    public void studentProgressIsCollectedThenContentPropagated() throws Exception {
        Constants.initialize(context);
        int port;
        // Binding port 0 lets the OS pick a free port; it is closed right away so the socket
        // Server can bind it.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        socketServer = new Server(port);
        List<Object> serverEvents = new CopyOnWriteArrayList<>();
        socketServer.event.subscribe(serverEvents::add);
        socketServer.start();
        // Waits for AcceptingConnections so the student's connect cannot race the server's bind.
        assertTrue(until(30, () -> serverEvents.stream().anyMatch(e -> e instanceof AcceptingConnections)));

        // The five-byte bundle sits in the cache directory, outside the files directory where the
        // student must end up storing it.
        File bundle = new File(context.getCacheDir(), "chapter7_offlinebundle");
        Files.write(bundle.toPath(), new byte[]{7, 7, 7, 7, 7});
        teacher = new de.dortevo.university.mobile.languageapplication.mesh.lifecycle.server.Server(info, socketServer) {
            @Override public void initializing() { teacherSaw.add("initializing"); }
            @Override public void identified(String mac) { teacherSaw.add("identified " + mac); }
            @Override public void collecting() { teacherSaw.add("collecting"); }
            @Override public void propagating() { teacherSaw.add("propagating"); }
            @Override public boolean currentlyBusy() { return false; }
            @Override public void logging() { teacherSaw.add("logging"); }
            @Override public boolean stateCanComplete() { return false; }
            @Override public void stated(String mac) { teacherSaw.add("stated " + mac); }
            @Override public void disconnected(String mac) { teacherSaw.add("disconnected " + mac); }
            @Override public void complete() { teacherSaw.add("complete"); }
            { prepared = () -> changeLog != null; } // what propagation hands out is ready
        };
        // The server's socket events drive the teacher's state machine.
        socketServer.event.subscribe(teacher::handle);
        teacher.setDeviceMacAddress(STUDENT); // the device mesh.Server invited
        teacher.setContentZipFiles(List.of(bundle));

        // The first advance should bring the teacher to collecting, which the student waits for
        // before connecting.
        teacher.advanceToNextState();
        assertTrue(until(30, () -> teacherSaw.contains("collecting")));
        connectStudent(port);
        assertTrue(log.toString(), until(30, () -> teacherSaw.contains("stated " + STUDENT)));
        assertTrue(studentSaw.contains("collecting"));
        assertTrue(log.toString(), log.stream().anyMatch(l -> l.contains("All metadata collected from " + STUDENT)));
        // Ends the first visit; the teacher stays alive for propagation.
        socket.stop();

        teacher.advanceToNextState();
        // Both conditions are needed: reaching propagating is not enough until changeLog exists to
        // hand out.
        assertTrue(until(30, () -> teacherSaw.contains("propagating") && prepared.getAsBoolean()));
        // Cleared so the later stated check counts only the second visit.
        teacherSaw.clear();
        connectStudent(port);
        assertTrue(log.toString(), until(30, () -> studentSaw.contains("complete")));
        File received = new File(de.dortevo.university.mobile.languageapplication.data.tools.Context.getFilesDir(context), "chapter7_offlinebundle");
        // Five bytes, the same as the bundle written to the cache, proves it was sent and stored.
        assertEquals(log.toString(), 5, received.length());
        assertTrue(log.toString(), until(30, () -> teacherSaw.contains("stated " + STUDENT)));
    }

    /** With the whitelist on, only listed devices are invited (MeshActivityTest); with it off, any device is. */
    @Test
    public void whenTheWhitelistIsOffTheTeacherInvitesAnyDevice() {
        // Every hook is emptied, so only the invitation rule in shallConnectToDevice is exercised.
        de.dortevo.university.mobile.languageapplication.mesh.Server server = new de.dortevo.university.mobile.languageapplication.mesh.Server(
                context, Fi.get(de.dortevo.university.mobile.languageapplication.management.LocationManager.class)) {
            @Override public void initializing() { }
            @Override public void collecting() { }
            @Override public void propagating() { }
            @Override public void logging() { }
            @Override public void identified(String mac) { }
            @Override public void disconnected(String mac) { }
            @Override public void stated(String mac) { }
            @Override public void complete() { }
            @Override protected void handleService(String domain, WifiP2pDevice device, Map<String, String> txt) { }
            @Override protected void handleLocationPermission(boolean granted, String[] permissions, int code) { }
            @Override protected void handleLocationEnabled(boolean enabled) { }
        };
        WifiP2pDevice other = new WifiP2pDevice();
        other.deviceAddress = "02:00:00:00:00:99";

        // The settings fetched here have the whitelist switched on, and the test turns it off.
        MeshSettings settings = Fi.get(MeshObservable.class).fetchSettings().blockingGet(); // on by default
        settings.whitelistEnabled = false;
        // The second list is empty, so the device ending in 99 is listed nowhere and is invited
        // only because the whitelist is off.
        server.setConfiguration(new Configuration(settings, List.of()));
        assertTrue(server.shallConnectToDevice(other));
    }
}
