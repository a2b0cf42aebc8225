/*
 * Records that an export of the listed user batch ids failed for a client. ExportUserFail
 * publishes it right after ExchangeClientCanceled. cloneWith returns a copy with a user, keeping
 * the IP, the date and the list.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.exchangeusers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;
import java.util.List;

public class ExportUserFailEvent extends ClientEvent {

    //region [Constants]

    public static final String NAME = "exportUserFailEvent";

    //endregion

    public final List<Long> userBatchesToExport;

    //region [Constructors]

    public ExportUserFailEvent(final @NonNull String ip, final @NonNull List<Long> userBatchesToExport) {
        super(NAME, ip);

        this.userBatchesToExport = userBatchesToExport;
    }

    /**
     * Private and reached only from cloneWith; it reuses the date so the copy's time matches the
     * original.
     */
    private ExportUserFailEvent(final @NonNull String ip, final @Nullable User user, final @NonNull Date date, final @NonNull List<Long> userBatchesToExport) {
        super(NAME, ip, user, date);

        this.userBatchesToExport = userBatchesToExport;
    }
    //endregion

    //region [Implementation of Event]

    @NonNull
    @Override
    protected String message() {
        // Example message for ids [3] and a given IP: Client with ip: that IP export user batches
        // [3] failed.
        return "Client with ip: " + ip + " export user batches " + userBatchesToExport + " failed";
    }

    //endregion

    //region [Extension of ClientEvent]

    @NonNull
    @Override
    public ExportUserFailEvent cloneWith(@Nullable User user) {
        return new ExportUserFailEvent(ip, user, date, userBatchesToExport);
    }

    //endregion

}
