package de.dortevo.university.mobile.languageapplication.protokol;

import androidx.test.core.app.ApplicationProvider;
import de.dortevo.university.mobile.languageapplication.protokol.command.Command;
import de.dortevo.university.mobile.languageapplication.protokol.command.CommandFactory;
import de.dortevo.university.mobile.languageapplication.protokol.command.Confirm;
import de.dortevo.university.mobile.languageapplication.protokol.command.Identify;
import de.dortevo.university.mobile.languageapplication.protokol.command.LifecycleState;
import de.dortevo.university.mobile.languageapplication.protokol.command.Mode;
import de.dortevo.university.mobile.languageapplication.protokol.command.OfferFile;
import de.dortevo.university.mobile.languageapplication.protokol.command.Waiting;
import de.dortevo.university.mobile.languageapplication.protokol.command.Welcome;
import de.dortevo.university.mobile.languageapplication.protokol.event.AcceptingConnections;
import de.dortevo.university.mobile.languageapplication.protokol.event.CommandMessageReceived;
import de.dortevo.university.mobile.languageapplication.protokol.event.Event;
import de.dortevo.university.mobile.languageapplication.protokol.event.FileReceived;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The mesh socket protocol: command encoding, and a server and a client on 127.0.0.1 going through the handshake. */
@RunWith(RobolectricTestRunner.class)
public class ProtokolTest {
    /**
     * Held in fields so close can stop them even when an assertion fails halfway through a test.
     */
    private Server server;
    private Client client;
    /**
     * CopyOnWriteArrayList lets socket threads append while the test thread iterates in await
     * without a ConcurrentModificationException.
     */
    private final List<Event> serverEvents = new CopyOnWriteArrayList<>();
    private final List<Event> clientEvents = new CopyOnWriteArrayList<>();

    @After
    public void close() {
        // The null checks cover the encoding tests, which start neither end.
        if (client != null) client.stop();
        if (server != null) server.stop();
        Constants.reset();
    }

    /**
     * Checks the list up to 100 times with 50 ms pauses, about five seconds, and returns the first
     * match in arrival order; otherwise it fails and lists the events seen.
     */
    private static Event await(List<Event> events, Predicate<Event> match) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Event event : events) if (match.test(event)) return event;
            Thread.sleep(50);
        }
        throw new AssertionError("not seen in " + events);
    }

    /**
     * Matches a CommandMessageReceived whose message is an instance of the given class, subclasses
     * included.
     */
    private static Predicate<Event> received(Class<? extends Command> type) {
        return e -> e instanceof CommandMessageReceived && type.isInstance(((CommandMessageReceived) e).message);
    }

    @Test
    public void commandsTravelAsBase64JsonAndComeBackTyped() throws Exception {
        // A Confirm for "MODE" with success and parameters {"mode":1}; once Base64-decoded, the
        // wire JSON must carry the action "CONFIRM".
        Confirm confirm = new Confirm(Confirm.compose("MODE", true, new JSONObject("{\"mode\":1}")));
        String json = new String(Base64.getDecoder().decode(confirm.toEncoded()), StandardCharsets.UTF_8);
        assertEquals("CONFIRM", new JSONObject(json).getString("action"));
        // CommandFactory picks the subclass from the action, so the cast and the field checks
        // prove the round trip.
        Confirm back = (Confirm) CommandFactory.get(confirm.toEncoded());
        assertEquals("MODE", back.what);
        assertTrue(back.success);
        assertEquals(1, back.parameters.getInt("mode"));

        // Welcome is built without arguments and must still carry Constants.VERSION.
        assertEquals(Constants.VERSION, ((Welcome) CommandFactory.get(new Welcome().toEncoded())).version);
        assertEquals(1, ((Mode) CommandFactory.get(new Mode(1).toEncoded())).mode);
        assertEquals("tablet-3", ((Identify) CommandFactory.get(new Identify("tablet-3").toEncoded())).name);
        LifecycleState state = (LifecycleState) CommandFactory.get(new LifecycleState("propagate", Map.of("flushLocalFiles", "yes")).toEncoded());
        assertEquals("propagate", state.state);
        assertEquals("yes", state.parameters.get("flushLocalFiles"));
        // A LifecycleState built with null parameters must decode with null parameters too.
        assertNull(((LifecycleState) CommandFactory.get(new LifecycleState("collect", null).toEncoded())).parameters);
        // Name, size 42, lastModified 1000 ms after the epoch and the counters 1 and 3; the last
        // comes back as total.
        OfferFile offer = (OfferFile) CommandFactory.get(new OfferFile("a_offlinebundle", 42, new Date(1000), 1, 3).toEncoded());
        assertEquals("a_offlinebundle", offer.name);
        assertEquals(42, offer.size);
        assertEquals(1000, offer.lastModified.getTime());
        assertEquals(3, offer.total);

        // unknown actions and known actions without their fields stay plain commands
        assertEquals(Command.class, CommandFactory.get(new Command("DANCE", new JSONObject()).toEncoded()).getClass());
        assertEquals(Command.class, CommandFactory.get(new Command("IDENTIFY", new JSONObject()).toEncoded()).getClass());
    }

    @Test
    public void aDeviceNameWithQuotesIdentifiesAsItIs() throws Exception {
        // Both the apostrophe and the double quotes must survive JSON escaping and decoding
        // unchanged.
        String name = "Anna's \"blue\" tablet";
        assertEquals(name, ((Identify) CommandFactory.get(new Identify(name).toEncoded())).name);
    }

    @Test
    public void serverAndClientShakeHandsThenTheClientIdentifiesAndReceivesAFile() throws Exception {
        // Initialized here because the received file is compared below with a path from
        // Constants.getAbsoluteFilePath.
        Constants.initialize(ApplicationProvider.getApplicationContext());
        server = new Server(0);
        server.event.subscribe(serverEvents::add);
        server.start();
        // The client connects only after the server reports AcceptingConnections.
        await(serverEvents, e -> e instanceof AcceptingConnections);

        // The port comes from the bound socket because the server was created with port 0.
        client = new Client(new InetSocketAddress("127.0.0.1", server.socket.getLocalPort()));
        client.event.subscribe(clientEvents::add);
        client.start();
        // Welcome -> Confirm(WELCOME) -> Mode(0) -> Confirm(MODE) -> Waiting
        await(clientEvents, received(Waiting.class));

        // The server event keeps the socket the command came in on, which is used below to reply
        // to this one client.
        client.getController().writer.send(new Identify("tablet-3"));
        Event identify = await(serverEvents, received(Identify.class));
        assertEquals("tablet-3", ((Identify) ((CommandMessageReceived) identify).message).name);

        File offered = new File(ApplicationProvider.<android.content.Context>getApplicationContext().getCacheDir(), "chapter_offlinebundle");
        // Fills 3000 bytes with 0, 1, 2 and so on, and the byte cast makes them wrap every 256, so
        // a lost or reordered chunk changes the content.
        byte[] content = new byte[3000];
        for (int i = 0; i < content.length; i++) content[i] = (byte) i;
        Files.write(offered.toPath(), content);
        // getWriter picks the connection that identified itself, and the test requires send to
        // report true.
        assertTrue(server.getWriter(identify.socket).send(offered));
        File received = ((FileReceived) await(clientEvents, e -> e instanceof FileReceived)).file;
        // The client stores the file under Constants.getAbsoluteFilePath with the offered name,
        // not at the server's cache path.
        assertEquals(new File(Constants.getAbsoluteFilePath(), "chapter_offlinebundle"), received);
        assertTrue(java.util.Arrays.equals(content, Files.readAllBytes(received.toPath())));

        // after the file the client reads commands again
        server.getWriter(identify.socket).send(new LifecycleState("complete", null));
        await(clientEvents, received(LifecycleState.class));
    }

    @Test
    public void twoStudentsAtOnceEachCommandArrivesWhole() throws Exception {
        // Constants is not initialized here because only commands travel.
        server = new Server(0);
        server.event.subscribe(serverEvents::add);
        server.start();
        await(serverEvents, e -> e instanceof AcceptingConnections);
        client = new Client(new InetSocketAddress("127.0.0.1", server.socket.getLocalPort()));
        // A second client on the same port, with its own event list.
        Client second = new Client(new InetSocketAddress("127.0.0.1", server.socket.getLocalPort()));
        List<Event> secondEvents = new CopyOnWriteArrayList<>();
        client.event.subscribe(clientEvents::add);
        second.event.subscribe(secondEvents::add);
        client.start();
        second.start();
        try {
            await(clientEvents, received(Waiting.class));
            await(secondEvents, received(Waiting.class));
            // One thread sends from the first client while the test thread sends from the second,
            // so 300 Identify commands from each reach the server interleaved.
            Thread first = new Thread(() -> { for (int i = 0; i < 300; i++) client.getController().writer.send(identify("tablet-a")); });
            first.start();
            for (int i = 0; i < 300; i++) second.getController().writer.send(identify("tablet-b"));
            first.join();
            // Waits up to about five seconds for 600 Identify messages. A merged or torn message
            // would not decode as Identify, so the exact count shows each one arrived whole.
            for (int i = 0; i < 100 && serverEvents.stream().filter(received(Identify.class)).count() < 600; i++) Thread.sleep(50);
            assertEquals(600, serverEvents.stream().filter(received(Identify.class)).count());
        } finally {
            // second is not a field, so close would not stop it; the finally block does.
            second.stop();
        }
    }

    /**
     * Turns the checked JSONException into an AssertionError so the constructor can be called
     * inside the sender lambda, which cannot throw checked exceptions.
     */
    private static Identify identify(String name) {
        try {
            return new Identify(name);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}
