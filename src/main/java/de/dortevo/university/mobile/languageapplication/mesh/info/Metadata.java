/*
 * Pairs a message with the socket it relates to, tagged "metadata"; unlike Connection, its text
 * form shows only the message, not the socket.
 */
package de.dortevo.university.mobile.languageapplication.mesh.info;

import java.net.Socket;

public class Metadata extends Info {
    public static final String TYPE = "metadata";

    public final String message;
    public final Socket socket;

    public Metadata(final String message, final Socket socket) {
        super(TYPE);
        this.message = message;
        this.socket = socket;
    }

    @Override
    public String _toString() {
        return message;
    }
}
