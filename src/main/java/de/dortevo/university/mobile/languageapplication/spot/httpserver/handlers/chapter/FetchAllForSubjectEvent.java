/*
 * Event recording that a client fetched all entries for a subject. It carries only the IP and,
 * once cloned, a user. cloneWith returns a new event that keeps the IP and date and sets the user
 * through the private constructor.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.chapter;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

public class FetchAllForSubjectEvent extends ClientEvent {
    public static final String NAME = "fetchAllForSubjectEvent";

    public FetchAllForSubjectEvent(String ip) {
        super(NAME, ip);
    }

    private FetchAllForSubjectEvent(String ip,
                                    User user,
                                    Date date) {
        super(NAME, ip, user, date);
    }

    @Override
    protected String message() {
        // Unlike the chapter event, the message names no id, because this event stores none.
        return "Client with ip: " +  ip + " fetched all for subject";
    }

    @Override
    public FetchAllForSubjectEvent cloneWith(User user) {
        return new FetchAllForSubjectEvent(ip, user, date);
    }
}
