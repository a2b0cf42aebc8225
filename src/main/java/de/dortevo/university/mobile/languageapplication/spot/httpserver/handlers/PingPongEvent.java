/*
 * A client event named "pingPongEvent" that records a client IP for a ping-pong exchange.
 * cloneWith keeps the IP and date and attaches a user.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

public class PingPongEvent extends ClientEvent {
    public PingPongEvent(final String ip) {
        super(NAME, ip);
    }

    /**
     * Used only by cloneWith, so a copy carries the original event's date.
     */
    private PingPongEvent(final String ip,
                          final User user,
                          final Date date) {
        super(NAME, ip, user, date);
    }

    public static final String NAME = "pingPongEvent";

    @Override
    protected String message() {
        return "Client with ip: " + ip + " ping pong event";
    }

    @Override
    public PingPongEvent cloneWith(final User user) {
        return new PingPongEvent(ip, user, date);
    }
}
