/*
 * Records that a client proceeded with exporting the listed user batch ids. ExportUserProceed
 * publishes it after ExchangeClientConnected. cloneWith builds a copy carrying a user while
 * keeping the IP, the date and the same list.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.exchangeusers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;
import java.util.List;

public class ExportUserProceedEvent extends ClientEvent {

    //region [Constants]

    public static final String NAME = "exportUserProceedEvent";

    //endregion

    public final List<Long> userBatchesToExport;

    //region [Constructors]

    public ExportUserProceedEvent(final @NonNull String ip, final @NonNull List<Long> userBatchesToExport) {
        super(NAME, ip);

        this.userBatchesToExport = userBatchesToExport;
    }

    /**
     * Private and used only by cloneWith, so a user can be attached without changing the event's
     * date.
     */
    private ExportUserProceedEvent(final @NonNull String ip, final @Nullable User user, final @NonNull Date date, final @NonNull List<Long> userBatchesToExport) {
        super(NAME, ip, user, date);

        this.userBatchesToExport = userBatchesToExport;
    }
    //endregion

    //region [Implementation of Event]

    @NonNull
    @Override
    protected String message() {
        // The ids are printed with the list's toString, for example [1, 2].
        return "Client with ip: " + ip + " export user batches " + userBatchesToExport + " proceeded";
    }

    //endregion

    //region [Extension of ClientEvent]

    @NonNull
    @Override
    public ExportUserProceedEvent cloneWith(@Nullable User user) {
        return new ExportUserProceedEvent(ip, user, date, userBatchesToExport);
    }

    //endregion

}
