/*
 * Records that a client fetched the avatar offline bundle. The public constructor takes only the
 * IP. A user can be attached only through cloneWith, which calls the private constructor and
 * carries over the IP and the original date.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.avatar;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

public class FetchAvatarOfflineBundleEvent extends ClientEvent {
    public static final String NAME = "fetchAvatarOfflineBundleEvent";

    public FetchAvatarOfflineBundleEvent(String ip) {
        super(NAME, ip);
    }

    private FetchAvatarOfflineBundleEvent(String ip,
                                          User user,
                                          Date date) {
        super(NAME, ip, user, date);
    }

    @Override
    protected String message() {
        return "Client with ip: " +  ip + " fetched avatar offline bundle";
    }

    @Override
    public FetchAvatarOfflineBundleEvent cloneWith(User user) {
        return new FetchAvatarOfflineBundleEvent(ip, user, date);
    }
}
