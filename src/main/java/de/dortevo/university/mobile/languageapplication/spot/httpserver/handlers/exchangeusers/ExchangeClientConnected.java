/*
 * Event emitted by ExportUserProceed when a client proceeds with an export. It carries the client
 * IP and summaries of the creation batches being exported, so listeners can show what the client
 * is about to receive.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.exchangeusers;

import androidx.annotation.NonNull;

import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatchSummary;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.Event;

import java.util.List;

public class ExchangeClientConnected extends Event {

    //region [Constants]

    public static final String NAME = "exchangeClientConnected";

    //endregion

    public final String ip;
    /**
     * Built by ExportUserProceed from CreationBatchCompleted.toSummary over the fetched completes;
     * it is stored as given.
     */
    public final List<CreationBatchSummary> creationBatchSummaries;

    //region [Constructors]

    public ExchangeClientConnected(final @NonNull String ip, final @NonNull List<CreationBatchSummary> creationBatchSummaries) {
        super(NAME);

        this.ip = ip;
        this.creationBatchSummaries = creationBatchSummaries;
    }

    //endregion

    //region [Implementation of Event]

    @NonNull
    @Override
    protected String message() {
        return "Client with ip: " + ip + " connected";
    }

    //endregion

}
