package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.authorization;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

/**
 * Anonymous sign up event
 */
public class AnonymousSignUpEvent extends ClientEvent {
    public static final String NAME = "anonymousSignUpEvent";

    /**
     * constructor
     *
     * @param ip ip address of the served client
     */
    public AnonymousSignUpEvent(final String ip) {
        super(NAME, ip);
    }

    /**
     * constructor for cloning
     *
     * @param ip   ip address of the served client
     * @param user user entity
     * @param date event date
     */
    private AnonymousSignUpEvent(final String ip, final User user, final Date date) {
        super(NAME, ip, user, date);
    }

    @Override
    protected String message() {
        return "Client with ip: " + ip + " signed up as anonymous";
    }

    /**
     * The clone keeps the ip and date so it still refers to the same sign up.
     */
    @Override
    public AnonymousSignUpEvent cloneWith(final User user) {
        return new AnonymousSignUpEvent(ip, user, date);
    }
}
