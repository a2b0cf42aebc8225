/*
 * A client event named "homepageEvent" that records the IP of a client that fetched the homepage.
 * cloneWith keeps the IP and date and attaches a user.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

public class HomepageEvent extends ClientEvent {
    public HomepageEvent(final String ip) {
        super(NAME, ip);
    }

    /**
     * Used only by cloneWith, so a copy carries the original event's date.
     */
    private HomepageEvent(final String ip,
                          final User user,
                          final Date date) {
        super(NAME, ip, user, date);
    }

    public static final String NAME = "homepageEvent";

    @Override
    protected String message() {
        return "Client with ip: " + ip + " fetch homepage";
    }

    @Override
    public HomepageEvent cloneWith(final User user) {
        return new HomepageEvent(ip, user, date);
    }
}
