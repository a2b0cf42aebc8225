/*
 * Event recording that a client fetched all methods, named by NAME and carrying the caller's IP.
 * message() builds the log text, and cloneWith returns a copy with a user attached and the
 * original IP and date.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.methods;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

public class FetchAllMethodsEvent
        extends ClientEvent {
    public static final String NAME = "fetchAllMethodsEvent";

    public FetchAllMethodsEvent(
            final String ip
    ) {
        super(NAME, ip);
    }

    /**
     * Private and used only by cloneWith, so a copy keeps this event's date.
     */
    private FetchAllMethodsEvent(
            final String ip,
            final User user,
            final Date date
    ) {
        super(NAME, ip, user, date);
    }

    protected String message() {
        return "Client with ip: " + ip + " fetched all methods";
    }

    public FetchAllMethodsEvent cloneWith(
            final User user
    ) {
        return new FetchAllMethodsEvent(ip, user, date);
    }
}
