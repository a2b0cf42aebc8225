/*
 * Records one step of an undress request as a ClientEvent named "undressEvent". Each event carries
 * the item id, the representation id and a Requested, Accepted or Rejected status. The public
 * constructor builds new events, and cloneWith uses the private one to attach a user while keeping
 * the ip and date.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.user;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

public class UndressEvent extends ClientEvent {

    public enum Status {
        Requested, Accepted, Rejected
    }

    public static final String NAME = "undressEvent";

    public final long itemId;
    public final long representationId;
    public final Status status;

    public UndressEvent(
        final String ip,
        final long itemId,
        final long representationId,
        final Status status
    ) {
        super(NAME, ip);

        this.itemId = itemId;
        this.representationId = representationId;
        this.status = status;
    }

    private UndressEvent(
        final String ip,
        final long itemId,
        final long representationId,
        final Status status,
        final User user,
        final Date date
    ) {
        super(NAME, ip, user, date);

        this.itemId = itemId;
        this.representationId = representationId;
        this.status = status;
    }

    @Override
    protected String message() {
        // For item 5, representation 3 and status Accepted, the text ends with "did undress
        // request for 5 based on 3 with status Accepted".
        return "Client with ip: " + ip + " did undress request for " + itemId + " based on " + representationId + " with status " + status;
    }

    @Override
    public UndressEvent cloneWith(final User user) {
        return new UndressEvent(ip, itemId, representationId, status, user, date);
    }

}
