/*
 * Lets an authorized client signal that it is proceeding with an export. It requires the shared
 * extras list of batch ids. It resolves those ids to CreationBatchComplete records with a blocking
 * wait and turns them into summaries. It then publishes ExchangeClientConnected carrying those
 * summaries, followed by ExportUserProceedEvent, and answers status proceed.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.exchangeusers;

import androidx.annotation.NonNull;

import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatchComplete;
import de.dortevo.university.mobile.languageapplication.data.tools.CreationBatchCompleted;
import de.dortevo.university.mobile.languageapplication.observable.user.batch.UserBatchProcessObservable;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SafeJSONObject;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.SaltedAuthorizationRequired;

import fi.iki.elonen.NanoHTTPD;

import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class ExportUserProceed extends SaltedAuthorizationRequired {

    private final UserBatchProcessObservable userBatchProcessObservable;

    //region [Constructors]

    public ExportUserProceed(@NonNull UserBatchProcessObservable userBatchProcessObservable, final @NonNull ServeShared serveShared) {
        super(serveShared);

        this.userBatchProcessObservable = userBatchProcessObservable;
    }

    /**
     * Resolves the observable itself and defers to the two-argument constructor.
     */
    public ExportUserProceed(final @NonNull ServeShared serveShared) {
        this(Fi.get(UserBatchProcessObservable.class), serveShared);
    }

    //endregion

    //region [Implementation of SaltedAuthorizationRequired]

    @NonNull
    @Override
    protected NanoHTTPD.Response doServe(@NonNull final NanoHTTPD.IHTTPSession session) {
        try {
            final List<Long> userBatches = (List<Long>) serveShared.extras.get(ExchangeUsers.EXTRA_USER_BATCHES_TO_EXPORT);

            if (userBatches != null && userBatches.size() > 0) {
                final String remoteIpAddress = session.getRemoteIpAddress();
                // Blocks until the records are fetched; a fetch error skips both events and ends
                // in the catch.
                final List<CreationBatchComplete> completes = userBatchProcessObservable.fetchLocalCreationBatchCompletes(userBatches).blockingGet();

                // Listeners get the batch summaries with the connect event, before the proceed
                // record that holds only the ids.
                serveShared.events.onNext(new ExchangeClientConnected(remoteIpAddress, CreationBatchCompleted.toSummary(completes)));
                serveShared.events.onNext(new ExportUserProceedEvent(remoteIpAddress, userBatches));

                // Unlike ExportUserBatches, this response carries only a status, not the batch
                // data.
                return serve(NanoHTTPD.Response.Status.OK, new SafeJSONObject() {{
                    this.put("status", "proceed");
                }});
            } else {
                return NanoHTTPD.newFixedLengthResponse(
                    NanoHTTPD.Response.Status.NOT_FOUND,
                    "application/json",
                    "{\"undefined_creation_batches\":\"Undefined Creation Batch List\"}"
                );
            }
        } catch (Exception e) {
            // Failures in the cast, the blocking fetch or the summary conversion all return 503
            // with the exception.
            return serve(NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE, new SafeJSONObject() {{
                this.put("unexpected_exception", e);
            }});
        }
    }

    //endregion

}
