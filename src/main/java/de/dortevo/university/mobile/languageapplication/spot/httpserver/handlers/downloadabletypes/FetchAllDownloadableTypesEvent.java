/*
 * Records that a client fetched the list of all downloadable types. Its only payload is the client
 * IP held by ClientEvent. cloneWith produces the same event with a user attached and the original
 * date kept.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.downloadabletypes;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

public class FetchAllDownloadableTypesEvent extends ClientEvent {

    //region [Constants]

    public static final String NAME = "fetchAllDownloadableTypesEvent";

    //endregion

    //region [Constructors]

    public FetchAllDownloadableTypesEvent(final @NonNull String ip) {
        super(NAME, ip);
    }

    /**
     * Reached only through cloneWith. It reuses the existing date rather than stamping a new one.
     */
    private FetchAllDownloadableTypesEvent(final @NonNull String ip, final @Nullable User user, final @NonNull Date date) {
        super(NAME, ip, user, date);
    }

    //endregion

    //region [Implementation of Event]

    @NonNull
    @Override
    protected String message() {
        return "Client with ip: " + ip + " fetched all downloadable types";
    }

    //endregion

    //region [Extension of ClientEvent]

    @NonNull
    @Override
    public FetchAllDownloadableTypesEvent cloneWith(@Nullable User user) {
        // Builds a new instance; this event itself is not modified.
        return new FetchAllDownloadableTypesEvent(ip, user, date);
    }

    //endregion

}
