/*
 * Opens an outgoing TCP connection to a fixed address on its own thread, then reuses the
 * Connection lifecycle with client-side protocol handlers. If any step fails, a ConnectionFailed
 * event is published and the socket is closed.
 */
package de.dortevo.university.mobile.languageapplication.protokol;

import de.dortevo.university.mobile.languageapplication.protokol.event.ConnectionFailed;
import de.dortevo.university.mobile.languageapplication.protokol.protocol.client.ClientFactory;

import java.net.InetSocketAddress;
import java.net.Socket;

public class Client extends Connection {

    /**
     * Connect timeout in milliseconds, as passed to Socket.connect.
     */
    private static final int TIMEOUT = 10000;

    public final InetSocketAddress inetSocketAddress;

    public Client(final InetSocketAddress inetSocketAddress) {
        super();
        this.inetSocketAddress = inetSocketAddress;
    }

    @Override
    public void run() {
        socket = new Socket();
        try {
            // A null address binds to any local address and a free local port.
            socket.bind(null);
            socket.connect(inetSocketAddress, TIMEOUT);

            // Reached only after connect succeeds; Connection.run then sets up streams and starts
            // reading.
            super.run();
        } catch (Exception e) {
            // Also catches the timeout raised when no connection is made within TIMEOUT.
            event.onNext(new ConnectionFailed(socket, e));
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void initializeProtocolHandlerFactory() {
        protocolHandlerFactory = new ClientFactory(controller);
    }
}
