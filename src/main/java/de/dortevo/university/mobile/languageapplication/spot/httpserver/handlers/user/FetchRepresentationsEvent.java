/*
 * Client event recorded when a user fetches a representation; it carries the name
 * fetchRepresentationsEvent, the caller's IP and the user, and renders a one-line log message.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.user;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

public class FetchRepresentationsEvent extends ClientEvent {
    public static final String NAME = "fetchRepresentationsEvent";

    public FetchRepresentationsEvent(final String ip, final User user) {
        super(FetchRepresentationsEvent.NAME, ip, user);
    }

    private FetchRepresentationsEvent(final String ip, final User user, final Date date) {
        super(FetchRepresentationsEvent.NAME, ip, user, date);
    }

    @Override
    protected String message() {
        // A null user is written as "undefined" instead of failing on the username.
        return "Client with ip: " + ip + " fetch representations as user " + (user != null ? user.username : "undefined");
    }

    @Override
    public FetchRepresentationsEvent cloneWith(final User user) {
        // Passes the existing date through the private constructor, so the copy keeps the original
        // timestamp and only the user changes.
        return new FetchRepresentationsEvent(ip, user, date);
    }
}
