/*
 * Client event named groupColorEvent, recorded when a user fetches their group color; it holds the
 * caller's IP and user and renders a log line.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.user;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

public class GroupColorEvent extends ClientEvent {
    public static final String NAME = "groupColorEvent";

    public GroupColorEvent(final String ip, final User user) {
        super(GroupColorEvent.NAME, ip, user);
    }

    private GroupColorEvent(final String ip, final User user, final Date date) {
        super(GroupColorEvent.NAME, ip, user, date);
    }

    @Override
    protected String message() {
        // A null user prints as "undefined".
        return "Client with ip: " + ip + " fetch group color as user " + (user != null ? user.username : "undefined");
    }

    @Override
    public GroupColorEvent cloneWith(final User user) {
        // Keeps ip and date and swaps only the user.
        return new GroupColorEvent(ip, user, date);
    }
}
