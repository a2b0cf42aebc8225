/*
 * Event recording that a client downloaded a consumer kit package. It holds the IP and, after
 * cloneWith, a user. cloneWith returns a new event with the same IP and date rather than changing
 * this one, and the version requested is not stored.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.consumerkit;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

public class FetchConsumerKitPackageEvent extends ClientEvent {
    public static final String NAME = "fetchConsumerKitPackageEvent";

    public FetchConsumerKitPackageEvent(String ip) {
        super(NAME, ip);
    }

    private FetchConsumerKitPackageEvent(String ip,
                                          User user,
                                          Date date) {
        super(NAME, ip, user, date);
    }

    @Override
    protected String message() {
        return "Client with ip: " +  ip + " fetched consumer kit package";
    }

    @Override
    public FetchConsumerKitPackageEvent cloneWith(User user) {
        return new FetchConsumerKitPackageEvent(ip, user, date);
    }
}
