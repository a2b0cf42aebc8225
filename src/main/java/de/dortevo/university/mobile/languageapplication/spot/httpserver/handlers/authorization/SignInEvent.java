package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.authorization;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

/**
 * This event always carries the signed-in user from creation, unlike the other client events.
 */
public class SignInEvent extends ClientEvent {
    public static final String NAME = "signInEvent";

    /**
     * constructor
     *
     * @param ip   ip address of the served client
     * @param user user entity
     */
    public SignInEvent(final String ip, final User user) {
        super(NAME, ip, user);
    }

    /**
     * constructor for cloning
     *
     * @param ip   ip address of the served client
     * @param user user entity
     * @param date event date
     */
    private SignInEvent(final String ip, final User user, final Date date) {
        super(NAME, ip, user, date);
    }

    @Override
    protected String message() {
        return new StringBuilder()
                .append("Client with ip: ")
                .append(ip)
                .append(" signed in as ")
                .append(user != null ? user.username : "undefined")
                .toString();
    }

    /**
     * The clone keeps the ip and date but replaces the user with the one given.
     */
    @Override
    public SignInEvent cloneWith(final User user) {
        return new SignInEvent(ip, user, date);
    }
}
