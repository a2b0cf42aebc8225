package de.dortevo.university.mobile.languageapplication.protokol.event;

import java.net.Socket;

/**
 * Successfully connected to the servers {@link Socket}
 */
public class Connected extends Event
{
    /**
     * Creates this event instance
     */
    public Connected(final Socket socket) {
        super(socket);
    }
}
