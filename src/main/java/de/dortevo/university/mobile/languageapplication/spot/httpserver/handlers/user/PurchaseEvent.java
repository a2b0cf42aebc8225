/*
 * Client event named purchaseEvent that describes one purchase attempt: the caller's IP, the item
 * id, the representation id and a Status of Requested, Accepted or Rejected. The public
 * constructor sets no user; cloneWith produces a copy with a user attached and the original date
 * kept.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.user;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

public class PurchaseEvent extends ClientEvent {
    public static final String NAME = "purchaseEvent";

    public final long itemId;
    public final long representationId;
    public final Status status;

    /**
     * Passes only the name and ip to ClientEvent; the user is added later through cloneWith.
     */
    public PurchaseEvent(final String ip, final long itemId, final long representationId, final Status status) {
        super(PurchaseEvent.NAME, ip);
        this.itemId = itemId;
        this.representationId = representationId;
        this.status = status;
    }

    private PurchaseEvent(final String ip, final long itemId, final long representationId, final Status status, final User user, final Date date) {
        super(PurchaseEvent.NAME, ip, user, date);
        this.itemId = itemId;
        this.representationId = representationId;
        this.status = status;
    }

    @Override
    protected String message() {
        // Status prints by its enum name, for example "with status Rejected".
        return "Client with ip: " + ip + " did purchase request for " + itemId + " based on " + representationId + " with status " + status;
    }

    @Override
    public PurchaseEvent cloneWith(final User user) {
        return new PurchaseEvent(ip, itemId, representationId, status, user, date);
    }

    public enum Status {
        Requested, Accepted, Rejected
    }
}
