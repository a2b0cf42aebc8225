package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.apk;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

/**
 * Serve apk event
 */
public class FetchApkEvent extends ClientEvent {
    public static final String NAME = "fetchApkEvent";

    /**
     * constructor
     *
     * @param ip ip address of the served client
     */
    public FetchApkEvent(final String ip) {
        // This records the client ip with no user attached; cloneWith adds the user later.
        super(NAME, ip);
    }

    /**
     * constructor for cloning
     *
     * @param ip   ip address of the served client
     * @param user user entity
     * @param date event date
     */
    private FetchApkEvent(final String ip, final User user, final Date date) {
        super(NAME, ip, user, date);
    }

    @Override
    protected String message() {
        return "Client with ip: " + ip + " fetched apk";
    }

    /**
     * The clone keeps the original ip and date and only attaches the user, so it still describes
     * the same fetch.
     */
    @Override
    public FetchApkEvent cloneWith(final User user) {
        return new FetchApkEvent(ip, user, date);
    }
}
