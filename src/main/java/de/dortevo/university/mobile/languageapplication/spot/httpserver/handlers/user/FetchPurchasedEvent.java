/*
 * Event for a fetch of purchased items, holding the client IP and user through ClientEvent.
 * cloneWith copies it for another user with the same IP and date, using the private constructor
 * that takes the date.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.user;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

public class FetchPurchasedEvent extends ClientEvent {
    public static final String NAME = "fetchPurchasedEvent";

    public FetchPurchasedEvent(final String ip, final User user) {
        super(NAME, ip, user);
    }

    /**
     * Private, so a date can be set only through cloneWith.
     */
    private FetchPurchasedEvent(final String ip, final User user, final Date date) {
        super(NAME, ip, user, date);
    }

    @Override
    protected String message() {
        // A null user is logged as "undefined" rather than causing an exception.
        return "Client with ip: " + ip + " fetch purchased as user " +
                (user != null ? user.username : "undefined");
    }

    @Override
    public FetchPurchasedEvent cloneWith(final User user) {
        return new FetchPurchasedEvent(ip, user, date);
    }
}
