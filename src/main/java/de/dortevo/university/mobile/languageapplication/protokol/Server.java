/*
 * Listens on a port on its own thread, wraps every accepted socket in a ServerConnection and
 * starts it on its own thread. All connections publish to the server's event subject, so one
 * subscriber sees every client. stop() ends the accept loop, stops each connection and closes the
 * listening socket. The connection map lets callers find a client's Writer by its socket.
 */
package de.dortevo.university.mobile.languageapplication.protokol;

import de.dortevo.university.mobile.languageapplication.protokol.event.AcceptingConnectionFailed;
import de.dortevo.university.mobile.languageapplication.protokol.event.AcceptingConnections;
import de.dortevo.university.mobile.languageapplication.protokol.event.ConnectionAccepted;
import de.dortevo.university.mobile.languageapplication.protokol.event.ConnectionFailed;
import de.dortevo.university.mobile.languageapplication.protokol.event.NotAcceptingConnections;
import de.dortevo.university.mobile.languageapplication.protokol.event.SocketCloseFailed;
import de.dortevo.university.mobile.languageapplication.protokol.message.Writer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Server extends ConsumablePool {

    protected final int port;
    /**
     * Keyed by the client's remote port; a concurrent map, because the accept thread adds entries
     * while other threads read them.
     */
    protected final Map<Integer, ServerConnection> connections;
    /**
     * Volatile, because stop() runs on another thread and the accept loop must see the change.
     */
    protected volatile boolean running;
    protected ServerSocket socket;

    public Server(final int port) {
        super();
        this.port = port;
        this.connections = new ConcurrentHashMap<Integer, ServerConnection>();
    }

    @Override
    public void run() {
        try {
            socket = new ServerSocket(port);

            running = true;
            event.onNext(new AcceptingConnections());
            // accept() blocks, so the loop ends only when stop() closes the socket and the failed
            // accept returns to this check.
            while (running) {
                try {
                    Socket localSocket = socket.accept();
                    // Passes the server's subject, so this connection's events reach the server's
                    // subscribers.
                    ServerConnection connection = new ServerConnection(event, localSocket);
                    connections.put(generateConnectionsKey(localSocket), connection);
                    connection.start();

                    event.onNext(new ConnectionAccepted(localSocket));
                } catch (IOException e) {
                    event.onNext(new AcceptingConnectionFailed(e));
                }
            }
        } catch (Exception e) {
            // Reached when the ServerSocket cannot be opened, for example when the port is already
            // in use.
            event.onNext(new ConnectionFailed(e));
        }
    }

    public void stop() {
        // Does nothing unless run() got past opening the socket, so an early or repeated stop() is
        // harmless.
        if (running) {
            running = false;

            for (Map.Entry<Integer, ServerConnection> connectionEntry: connections.entrySet()) {
                connectionEntry.getValue().stop();
            }
            connections.clear();

            try {
                // Closing unblocks accept(), which throws; the loop emits
                // AcceptingConnectionFailed once more, then exits.
                socket.close();
            } catch (IOException e) {
                event.onNext(new SocketCloseFailed(e));
            }
            event.onNext(new NotAcceptingConnections());
        }
    }

    /**
     * Returns null when no connection has that socket's remote port.
     */
    public Writer getWriter(final Socket socket) {
        int key = generateConnectionsKey(socket);
        if (connections.containsKey(key)) {
            return connections.get(key).getController().writer;
        } else {
            return null;
        }
    }

    private int generateConnectionsKey(final Socket socket) {
        return socket.getPort();
    }
}
