/*
 * Records that a client fetched the downloadables for one language. It carries the client IP held
 * by the base class and the requested language code. The public constructor is used while a
 * request is handled. cloneWith builds a copy with a user attached.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.downloadables;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

public class FetchDownloadablesEvent extends ClientEvent {

    //region [Constants]

    public static final String NAME = "fetchDownloadablesEvent";

    //endregion

    public final String language;

    //region [Constructors]

    public FetchDownloadablesEvent(final @NonNull String ip, final @NonNull String language) {
        super(NAME, ip);

        this.language = language;
    }

    /**
     * Private so that only cloneWith reaches it. It passes the existing date through, so a clone
     * keeps the original event's timestamp instead of taking a new one.
     */
    private FetchDownloadablesEvent(final @NonNull String ip, final @NonNull String language, final @Nullable User user, final @NonNull Date date) {
        super(NAME, ip, user, date);

        this.language = language;
    }

    //endregion

    //region [Implementation of Event]

    @NonNull
    @Override
    protected String message() {
        return "Client with ip: " + ip + " fetched downloadabls for " + language;
    }

    //endregion

    //region [Extension of ClientEvent]

    @NonNull
    @Override
    public FetchDownloadablesEvent cloneWith(@Nullable User user) {
        // Only the user changes; ip, language and date are copied from this event.
        return new FetchDownloadablesEvent(ip, language, user, date);
    }

    //endregion

}
