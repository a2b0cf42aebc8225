/*
 * Server-side connection built on an already accepted socket, so run() skips connecting and goes
 * straight to stream setup, using server-side protocol handlers.
 */
package de.dortevo.university.mobile.languageapplication.protokol;

import de.dortevo.university.mobile.languageapplication.protokol.event.Event;
import de.dortevo.university.mobile.languageapplication.protokol.protocol.server.ServerFactory;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.net.Socket;

public class ServerConnection extends Connection {
    public ServerConnection(final PublishSubject<Event> event, final Socket socket) {
        super(event);
        // The subject comes from the server, and the socket must be set before run().
        this.socket = socket;
    }

    @Override
    protected void initializeProtocolHandlerFactory() {
        protocolHandlerFactory = new ServerFactory(controller);
    }
}
