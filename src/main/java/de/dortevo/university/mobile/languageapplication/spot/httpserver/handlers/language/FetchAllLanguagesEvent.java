/*
 * Event recording that a client fetched all languages, tagged with NAME and the caller's IP, with
 * a log message built from that IP. cloneWith makes a copy that adds a user and keeps the IP and
 * date.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.language;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

public class FetchAllLanguagesEvent
        extends ClientEvent {
    public static final String NAME = "fetchAllLanguagesEvent";

    public FetchAllLanguagesEvent(
            final String ip
    ) {
        super(NAME, ip);
    }

    /**
     * Reached only through cloneWith, so the copy carries this event's date rather than a new one.
     */
    private FetchAllLanguagesEvent(
            final String ip,
            final User user,
            final Date date
    ) {
        super(NAME, ip, user, date);
    }

    protected String message() {
        return "Client with ip: " + ip + " fetched all languages";
    }

    /**
     * Builds a new event and does not touch this one.
     */
    public FetchAllLanguagesEvent cloneWith(
            final User user
    ) {
        return new FetchAllLanguagesEvent(ip, user, date);
    }
}
