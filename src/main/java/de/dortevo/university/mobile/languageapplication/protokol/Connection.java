/*
 * Runs one socket connection: it opens the socket's streams, builds a Reader and Writer in the
 * shared controller, subscribes to the event subject and hands each event for its own socket to a
 * protocol handler. Subclasses must set socket before run() and supply the handler factory. The
 * controller, event subject and socket are shared by the reader, the writer and the handlers.
 * run() must precede stop(), because stop() does nothing until connected is set.
 */
package de.dortevo.university.mobile.languageapplication.protokol;

import de.dortevo.university.mobile.languageapplication.protokol.event.Connected;
import de.dortevo.university.mobile.languageapplication.protokol.event.ConnectionFailed;
import de.dortevo.university.mobile.languageapplication.protokol.event.Disconnected;
import de.dortevo.university.mobile.languageapplication.protokol.event.Event;
import de.dortevo.university.mobile.languageapplication.protokol.event.HandleEventFailed;
import de.dortevo.university.mobile.languageapplication.protokol.event.SocketCloseFailed;
import de.dortevo.university.mobile.languageapplication.protokol.message.Reader;
import de.dortevo.university.mobile.languageapplication.protokol.message.Writer;
import de.dortevo.university.mobile.languageapplication.protokol.protocol.ProtocolHandler;
import de.dortevo.university.mobile.languageapplication.protokol.protocol.ProtocolHandlerFactory;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.json.JSONException;

public abstract class Connection extends ConsumablePool {

    /**
     * Shared with the Reader, Writer and protocol handlers, so they can reach each other and a
     * per-connection session map.
     */
    protected final ConnectionController controller = new ConnectionController();

    protected ProtocolHandlerFactory protocolHandlerFactory;
    protected Disposable eventListener;

    /**
     * Set only after streams, reader and event subscription are in place; stop() checks it so a
     * second call does nothing.
     */
    protected boolean connected;

    protected Socket socket;
    protected InputStream inputStream;
    protected OutputStream outputStream;

    public Connection() {}

    public Connection(final PublishSubject<Event> event) {
        super(event);
    }

    @Override
    public void run() {
        initialize();
        if (controller.reader == null || controller.writer == null) {
            // Stream setup failed and ConnectionFailed was already emitted. stop() does nothing
            // before connected is set, so the socket is closed here.
            try {
                socket.close();
            } catch (IOException e) {
                event.onNext(new SocketCloseFailed(e));
            }
            return;
        }
        // Subscribes before Connected is emitted, so this connection also sees its own Connected
        // event.
        listenToEvents();

        connected = true;
        controller.reader.start();
        // Start and connect are both called on the reader, in this order, before Connected is
        // announced.
        controller.reader.connect();
        event.onNext(new Connected(socket));
    }

    @Override
    public void stop() {
        if (connected) {
            connected = false;
            if (eventListener != null) {
                eventListener.dispose();
                eventListener = null;
            }
            controller.reader.stop();
            try {
                socket.close();
            } catch (IOException e) {
                event.onNext(new SocketCloseFailed(e));
            }
            event.onNext(new Disconnected(socket));
        }
    }

    public ConnectionController getController() {
        return controller;
    }

    protected void initialize() {
        // The Reader receives this callback, so it can end the connection through stop() without
        // holding the Connection itself.
        controller.terminate = new Callable() {
            public void execute() {
                stop();
            }
        };
        try {
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            controller.reader = new Reader(socket, inputStream, controller.terminate, event);
            controller.writer = new Writer(socket, outputStream, event);
        } catch (IOException e) {
            event.onNext(new ConnectionFailed(socket, e));
        }

        // Runs even when the streams could not be opened; run() then stops on the null reader or
        // writer.
        initializeProtocolHandlerFactory();
    }

    protected abstract void initializeProtocolHandlerFactory();

    protected void listenToEvents() {
        eventListener = event.subscribe(new Consumer<Event>() {
            @Override
            public void accept(final Event eventToHandle) {
                handleEvent(eventToHandle);
            }
        });
    }

    protected void handleEvent(final Event eventToHandle) {
        // Server connections share one event subject, so each connection handles only the events
        // whose socket is its own.
        if (eventToHandle.socket == socket) {
            ProtocolHandler handler = protocolHandlerFactory.handler(eventToHandle);
            // The factory may return null when no handler applies, and the event is then ignored.
            if (handler != null) {
                try {
                    handler.handle();
                } catch (JSONException e) {
                    // This failure event goes back into the same subject, so other subscribers
                    // also see it.
                    event.onNext(new HandleEventFailed(socket, e));
                }
            }
        }
    }
}
