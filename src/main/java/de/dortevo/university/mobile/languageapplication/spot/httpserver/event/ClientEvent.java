/*
 * Base for events raised by a client request, carrying the caller's IP, the user if known and a
 * timestamp; the shorter constructors pass a null user and the current time.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.event;

import de.dortevo.university.mobile.languageapplication.data.entity.User;

import java.util.Date;

public abstract class ClientEvent extends Event {
    public final String ip;
    public final User user;
    public final Date date;

    public ClientEvent(String type, String ip) {
        this(type, ip, null, new Date());
    }

    public ClientEvent(String type, String ip, User user) {
        this(type, ip, user, new Date());
    }

    public ClientEvent(String type, String ip, User user, Date date) {
        super(type);
        this.ip = ip;
        this.user = user;
        this.date = date;
    }

    @Override
    public String toString() {
        return "[ " + type + " ] " + date + "; " + ip + "; ; " + user + " - " + message();
    }

    /**
     * The fields are final, so attaching a user to an event means creating a copy that carries it.
     */
    public abstract ClientEvent cloneWith(User user);
}
