/*
 * Event recording that a client asked for the consumer kit version. The public constructor sets
 * only the IP. cloneWith builds a new event through the private constructor that keeps the IP and
 * date and adds the given user.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.consumerkit;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

public class FetchConsumerKitVersionEvent extends ClientEvent {
    public static final String NAME = "fetchConsumerKitVersionEvent";

    public FetchConsumerKitVersionEvent(String ip) {
        super(NAME, ip);
    }

    private FetchConsumerKitVersionEvent(String ip,
                                         User user,
                                         Date date) {
        super(NAME, ip, user, date);
    }

    @Override
    protected String message() {
        return "Client with ip: " +  ip + " fetched consumer kit version";
    }

    @Override
    public FetchConsumerKitVersionEvent cloneWith(User user) {
        return new FetchConsumerKitVersionEvent(ip, user, date);
    }
}
