/*
 * Records which user batch ids were exported to a client, together with the client IP.
 * ExportUserBatches creates it after the batches have been fetched. cloneWith copies it with a
 * user attached while keeping the IP, the date and the same list reference.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.exchangeusers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;
import java.util.List;

public class ExportUserBatchesEvent extends ClientEvent {

    //region [Constants]

    public static final String NAME = "exportUserBatchesEvent";

    //endregion

    public final List<Long> userBatchesToExport;

    //region [Constructors]

    public ExportUserBatchesEvent(final @NonNull String ip, final @NonNull List<Long> userBatchesToExport) {
        super(NAME, ip);

        this.userBatchesToExport = userBatchesToExport;
    }

    /**
     * Private and used only by cloneWith. The date is passed in, so clones keep the original time.
     */
    private ExportUserBatchesEvent(final @NonNull String ip, final @Nullable User user, final @NonNull Date date, final @NonNull List<Long> userBatchesToExport) {
        super(NAME, ip, user, date);

        this.userBatchesToExport = userBatchesToExport;
    }

    //endregion

    //region [Implementation of Event]

    @NonNull
    @Override
    protected String message() {
        // The list is rendered through its own toString, for example [1, 2].
        return "Client with ip: " + ip + " exported user batches " + userBatchesToExport;
    }

    //endregion

    //region [Extension of ClientEvent]

    @NonNull
    @Override
    public ExportUserBatchesEvent cloneWith(@Nullable User user) {
        return new ExportUserBatchesEvent(ip, user, date, userBatchesToExport);
    }

    //endregion

}
