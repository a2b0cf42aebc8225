/*
 * Event record for a screen report. It carries the screen index and title beside the client IP and
 * user held by ClientEvent, and cloneWith rebuilds it for another user while keeping the IP, date,
 * index and title.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.user;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

public class CurrentPlaceEvent extends ClientEvent {
    public static final String NAME = "currentPlaceEvent";

    public static final int LEVEL = 14;
    public static final int CHAPTER = 12;
    public static final int MOUNTAIN = 13;
    public static final int CONTENT_LIST = 15;
    public static final int CONTENT_KEYWORD = 16;
    public static final int CONTENT_PLAYING = 17;


    public final int index;
    public final String title;

    public CurrentPlaceEvent(String ip, User user, int index, final String title) {
        super(NAME, ip, user);
        this.index = index;
        this.title = title;
    }

    /**
     * Used by cloneWith so that a copy keeps the original event's date.
     */
    public CurrentPlaceEvent(final String ip, final User user, final Date date, final int index, final String title) {
        super(NAME, ip, user, date);
        this.index = index;
        this.title = title;
    }

    @Override
    protected String message() {
        // The log text names only the IP and the index; the title is left out.
        return "User with ip: " + ip + " opened screen with index: " + index;
    }

    @Override
    public CurrentPlaceEvent cloneWith(final User user) {
        return new CurrentPlaceEvent(ip, user, date, index, title);
    }
}
