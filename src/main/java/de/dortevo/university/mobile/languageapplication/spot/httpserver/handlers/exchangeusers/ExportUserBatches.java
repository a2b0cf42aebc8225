/*
 * Answers an authorized client with the full JSON of the user batches prepared for export. The
 * batch ids are not taken from the request. They are read from the shared extras under
 * ExchangeUsers.EXTRA_USER_BATCHES_TO_EXPORT, so they must be placed there before a client calls.
 * The ids are resolved through UserBatchProcessObservable with a blocking wait, and an
 * ExportUserBatchesEvent is published only after that fetch succeeds.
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

public class ExportUserBatches extends SaltedAuthorizationRequired {

    /**
     * Source of the CreationBatchComplete records; it can be injected through the two-argument
     * constructor.
     */
    private final UserBatchProcessObservable userBatchProcessObservable;

    //region [Constructors]

    public ExportUserBatches(@NonNull UserBatchProcessObservable userBatchProcessObservable, final @NonNull ServeShared serveShared) {
        super(serveShared);

        this.userBatchProcessObservable = userBatchProcessObservable;
    }

    /**
     * Resolves the observable itself and delegates to the two-argument constructor.
     */
    public ExportUserBatches(final @NonNull ServeShared serveShared) {
        this(Fi.get(UserBatchProcessObservable.class), serveShared);
    }

    //endregion

    //region [Implementation of SaltedAuthorizationRequired]

    @NonNull
    @Override
    protected NanoHTTPD.Response doServe(@NonNull final NanoHTTPD.IHTTPSession session) {
        try {
            // Because of erasure, the cast only checks that the value is a List. A value of
            // another type throws ClassCastException, which the catch below turns into 503.
            final List<Long> userBatches = (List<Long>) serveShared.extras.get(ExchangeUsers.EXTRA_USER_BATCHES_TO_EXPORT);

            // A missing list and an empty list are treated alike and both fall to the 404 branch.
            if (userBatches != null && userBatches.size() > 0) {
                // Blocks the serving thread until the fetch finishes; an error from it is rethrown
                // and lands in the catch.
                final List<CreationBatchComplete> completes = userBatchProcessObservable.fetchLocalCreationBatchCompletes(userBatches).blockingGet();

                // Emitted after the fetch, so a failed fetch produces no export event.
                serveShared.events.onNext(new ExportUserBatchesEvent(session.getRemoteIpAddress(), userBatches));

                return NanoHTTPD.newFixedLengthResponse(
                    NanoHTTPD.Response.Status.OK,
                    "application/json",
                    CreationBatchCompleted.toJson(completes)
                );
            } else {
                // Fixed error body, the same one returned by the other export handlers when no
                // batches are set.
                return NanoHTTPD.newFixedLengthResponse(
                    NanoHTTPD.Response.Status.NOT_FOUND,
                    "application/json",
                    "{\"undefined_creation_batches\":\"Undefined Creation Batch List\"}"
                );
            }
        } catch (Exception e) {
            // The catch covers the cast, the fetch and event publication, and answers with the
            // exception under unexpected_exception.
            return serve(NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE, new SafeJSONObject() {{
                this.put("unexpected_exception", e);
            }});
        }
    }

    //endregion

}
