/*
 * Event posted when a user visits a subject; it records the client ip, the subject id and, when
 * known, the user.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.subject;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

public class VisitSubjectEvent extends ClientEvent {

    public final static String NAME = "visitSubjectEvent";

    /**
     * Primitive long, so a null Long passed to the first constructor throws NullPointerException
     * when unboxed.
     */
    public final long subjectId;

    public VisitSubjectEvent(String ip, Long subjectId) {
        super(NAME, ip);

        this.subjectId = subjectId;
    }

    public VisitSubjectEvent(String ip,
                             User user,
                             long subjectId) {
        // This constructor passes no date to the parent, unlike the private one used by cloneWith.
        super(NAME, ip, user);

        this.subjectId = subjectId;
    }

    /**
     * Used only by cloneWith, so the copy keeps the original date along with the subject id.
     */
    private VisitSubjectEvent(String ip,
                              User user,
                              Date date,
                              long subjectId) {
        super(NAME, ip, user, date);

        this.subjectId = subjectId;
    }

    @Override
    protected String message() {
        return "Client with ip: "
                + ip + " visited subject " + subjectId +
                " as user " + (user != null ? user.username : "undefined");
    }

    @Override
    public VisitSubjectEvent cloneWith(User user) {
        return new VisitSubjectEvent(ip, user, date, subjectId);
    }

}
