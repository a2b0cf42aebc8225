/*
 * Event recording that a client fetched the game packs; cloneWith returns a copy with the same IP
 * and date plus the given user.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.gamepacks;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

public class FetchAllGamePacksEvent extends ClientEvent {

    public static final String NAME = "fetchAllForGamePacksEvent";

    public FetchAllGamePacksEvent(final String ip) {
        super(NAME, ip);
    }

    /**
     * Private so that only cloneWith builds events with a preset date rather than a fresh one.
     */
    private FetchAllGamePacksEvent(
            final String ip,
            final User user,
            final Date date
    ) {
        super(NAME, ip, user, date);
    }

    @Override
    protected String message() {
        return "Client with ip: " + ip + " fetched all game packs";
    }

    @Override
    public FetchAllGamePacksEvent cloneWith(final User user) {
        return new FetchAllGamePacksEvent(ip, user, date);
    }
}
