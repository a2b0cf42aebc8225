/*
 * Event emitted by ExportUserFail when an export exchange is cancelled for a client. It holds only
 * the client IP. It extends Event, not ClientEvent, so it has no user or clone support.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.exchangeusers;

import androidx.annotation.NonNull;

import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.Event;

public class ExchangeClientCanceled extends Event {

    //region [Constants]

    public static final String NAME = "exchangeClientCanceled";

    //endregion

    public final String ip;

    //region [Constructors]

    public ExchangeClientCanceled(final @NonNull String ip) {
        super(NAME);

        // The IP is stored here because the base Event constructor receives only the name.
        this.ip = ip;
    }

    //endregion

    //region [Implementation of Event]

    @NonNull
    @Override
    protected String message() {
        return "Client with ip: " + ip + " canceled";
    }

    //endregion

}
