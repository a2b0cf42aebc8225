/*
 * Event recording a successful nickname fetch, keyed by NAME with the client IP. message() builds
 * its log line, and cloneWith adds a user while keeping the IP and date.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.nickname;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

public class FetchNicknameEvent
        extends ClientEvent {
    public static final String NAME = "fetchNicknameEvent";

    public FetchNicknameEvent(
            final String ip
    ) {
        super(NAME, ip);
    }

    /**
     * Private and used only by cloneWith, so copies share this event's date.
     */
    private FetchNicknameEvent(
            final String ip,
            final User user,
            final Date date
    ) {
        super(NAME, ip, user, date);
    }

    protected String message() {
        return "Client with ip: " + ip + " fetched nickname";
    }

    public FetchNicknameEvent cloneWith(
            final User user
    ) {
        return new FetchNicknameEvent(ip, user, date);
    }
}
