/*
 * Event recording that a client fetched the chapter index for a language; cloneWith copies the IP,
 * language and date and attaches the given user.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.index;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

public class FetchIndexEvent extends ClientEvent {

    public static final String NAME = "fetchIndex";

    /**
     * The code as the client sent it, possibly null or containing path separators, since
     * FetchIndex captures it before clearing them.
     */
    public final String language;

    public FetchIndexEvent(final String ip, final String language) {
        super(NAME, ip);
        this.language = language;
    }

    private FetchIndexEvent(
            final String ip,
            final String language,
            final User user,
            final Date date
    ) {
        super(NAME, ip, user, date);
        this.language = language;
    }

    @Override
    protected String message() {
        // A missing language code prints as null.
        return "Client with ip: " + ip + " fetched index for " + language;
    }

    @Override
    public FetchIndexEvent cloneWith(final User user) {
        return new FetchIndexEvent(ip, language, user, date);
    }
}
