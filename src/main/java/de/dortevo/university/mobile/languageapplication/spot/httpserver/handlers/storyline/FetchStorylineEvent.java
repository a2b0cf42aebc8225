/*
 * Event posted when a client fetches a storyline; it records the client ip and the storyline id.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.storyline;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

public class FetchStorylineEvent extends ClientEvent {

    public static final String NAME = "fetchStorylineEvent";

    /**
     * Boxed Long, so it can hold null if a caller passes one.
     */
    public final Long storylineId;

    public FetchStorylineEvent(String ip, Long storylineId) {
        super(NAME, ip);

        this.storylineId = storylineId;
    }

    /**
     * Used only by cloneWith, so the copy keeps the original date along with the storyline id.
     */
    private FetchStorylineEvent(String ip, User user, Date date, Long storylineId) {
        super(NAME, ip, user, date);

        this.storylineId = storylineId;
    }

    @Override
    protected String message() {
        return "Client with ip: "
                + ip + " fetched storyline " + storylineId;
    }

    @Override
    public FetchStorylineEvent cloneWith(User user) {
        return new FetchStorylineEvent(ip, user, date, storylineId);
    }

}
