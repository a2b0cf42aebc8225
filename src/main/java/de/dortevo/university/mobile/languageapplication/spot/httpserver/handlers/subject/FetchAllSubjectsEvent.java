/*
 * Event posted when a client fetches all subjects; it carries only the client ip, plus a user once
 * cloneWith is used.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.subject;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

public class FetchAllSubjectsEvent extends ClientEvent {

    public static final String NAME = "fetchAllSubjectsEvent";

    public FetchAllSubjectsEvent(String ip) {
        super(NAME, ip);
    }

    /**
     * Used only by cloneWith, so the copy keeps the original date.
     */
    private FetchAllSubjectsEvent(String ip, User user, Date date) {
        super(NAME, ip, user, date);
    }

    @Override
    protected String message() {
        return "Client with ip: "
                + ip + " fetched all subjects";
    }

    @Override
    public FetchAllSubjectsEvent cloneWith(User user) {
        return new FetchAllSubjectsEvent(ip, user, date);
    }

}
