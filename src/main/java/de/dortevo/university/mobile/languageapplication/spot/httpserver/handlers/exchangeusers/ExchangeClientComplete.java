/*
 * Event emitted by ExportUserFinalize when an export exchange completes for a client. It holds
 * only the client IP. Like the other exchange state events, it extends plain Event and has no user
 * or date of its own.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.exchangeusers;

import androidx.annotation.NonNull;

import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.Event;

public class ExchangeClientComplete extends Event {

    //region [Constants]

    public static final String NAME = "exchangeClientComplete";

    //endregion

    public final String ip;

    //region [Constructors]

    public ExchangeClientComplete(final @NonNull String ip) {
        super(NAME);

        this.ip = ip;
    }

    //endregion

    //region [Implementation of Event]

    @NonNull
    @Override
    protected String message() {
        return "Client with ip: " + ip + " complete";
    }

    //endregion

}
