/*
 * Immutable record of one step in a content exchange: a message, its index within a total, a state
 * string and the socket involved, all tagged with the "content" type.
 */
package de.dortevo.university.mobile.languageapplication.mesh.info;

import java.net.Socket;

public class Content extends Info {
    public static final String TYPE = "content";

    /**
     * Intended values for state; the constructor does not check them, so any string is stored as
     * given.
     */
    public static final String STATE_OFFER = "offer";
    public static final String STATE_COMPLETE = "complete";
    public static final String STATE_TRANSFER = "transfer";

    public final String message;
    public final int index;
    public final int total;
    public final String state;
    public final Socket socket;

    public Content(
            final String message,
            final int index,
            final int total,
            final String state,
            final Socket socket
    ) {
        super(TYPE);
        this.message = message;
        this.index = index;
        this.total = total;
        this.state = state;
        this.socket = socket;
    }

    @Override
    public String _toString() {
        // Example: state "offer", index 2, total 5 and message "hi" give "[state: offer, index: 2,
        // total: 5] hi".
        return "[state: " + state + ", index: " + index + ", total: " + total + "] " + message;
    }
}
