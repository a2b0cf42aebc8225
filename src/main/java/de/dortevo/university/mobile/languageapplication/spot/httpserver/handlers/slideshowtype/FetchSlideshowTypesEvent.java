/*
 * Event posted when a client fetches slideshow types; it carries the client ip, and cloneWith
 * builds a copy bound to a user.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.slideshowtype;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

public class FetchSlideshowTypesEvent extends ClientEvent {

    public static final String NAME = "fetchSlideshowTypesEvent";

    public FetchSlideshowTypesEvent(String ip) {
        super(NAME, ip);
    }

    /**
     * Used only by cloneWith, so the copy keeps the original event's date instead of taking a new
     * one.
     */
    private FetchSlideshowTypesEvent(String ip, User user, Date date) {
        super(NAME, ip, user, date);
    }

    @Override
    protected String message() {
        return "Client with ip: "
                + ip + " fetched slideshow types";
    }

    @Override
    public FetchSlideshowTypesEvent cloneWith(User user) {
        return new FetchSlideshowTypesEvent(ip, user, date);
    }
}
