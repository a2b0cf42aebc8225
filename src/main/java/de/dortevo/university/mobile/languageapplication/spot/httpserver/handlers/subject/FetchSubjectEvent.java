/*
 * Event posted when a client fetches a subject; it holds the subject id and, optionally, the
 * Subject entity. Each of the two cloneWith overloads replaces either the user or the subject and
 * copies every other field, including the date.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.subject;

import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

public class FetchSubjectEvent extends ClientEvent {

    public static final String NAME = "fetchSubjectEvent";

    public final long subjectId;
    /**
     * Always null from the public constructor; only cloneWith(Subject) sets it.
     */
    public final Subject subject;

    public FetchSubjectEvent(String ip, long subjectId) {
        super(NAME, ip);

        this.subjectId = subjectId;
        this.subject = null;
    }

    /**
     * Shared by both cloneWith overloads so that neither one loses the other's field.
     */
    private FetchSubjectEvent(String ip, long subjectId, Subject subject, User user, Date date) {
        super(NAME, ip, user, date);

        this.subjectId = subjectId;
        this.subject = subject;
    }

    @Override
    protected String message() {
        return "Client with ip: "
                + this.ip + " fetched subject " + this.subjectId;
    }

    @Override
    public FetchSubjectEvent cloneWith(User user) {
        return new FetchSubjectEvent(ip, subjectId, subject, user, date);
    }

    /**
     * Keeps the current user and date and attaches the given subject.
     */
    public FetchSubjectEvent cloneWith(Subject subject) {
        return new FetchSubjectEvent(ip, subjectId, subject, user, date);
    }

}
