/*
 * Opens the server side of the handshake: when the connection reports it is connected, a Welcome
 * command is written to the peer.
 */
package de.dortevo.university.mobile.languageapplication.protokol.protocol.server;

import de.dortevo.university.mobile.languageapplication.protokol.ConnectionController;
import de.dortevo.university.mobile.languageapplication.protokol.command.Welcome;
import de.dortevo.university.mobile.languageapplication.protokol.event.Event;
import de.dortevo.university.mobile.languageapplication.protokol.protocol.EventHandler;

import org.json.JSONException;

public class ConnectedHandler extends EventHandler {
    public ConnectedHandler(Event event, ConnectionController controller) {
        super(event, controller);
    }

    @Override
    public void handle() throws JSONException {
        controller.writer.send(new Welcome());
    }
}
