/*
 * Immutable pairing of an on/off connection status with its socket, tagged "connection" through
 * the Info constructor.
 */
package de.dortevo.university.mobile.languageapplication.mesh.info;

import java.net.Socket;

public class Connection extends Info {
    public static final String TYPE = "connection";

    public final boolean on;
    public final Socket socket;

    public Connection(final boolean on, final Socket socket) {
        super(TYPE);
        this.on = on;
        this.socket = socket;
    }

    @Override
    public String _toString() {
        // A null socket prints as "none" rather than "null".
        return "status: " + (on ? "on" : "off")
                + ", " + "socket: " + (socket == null ? "none" : socket);
    }
}
