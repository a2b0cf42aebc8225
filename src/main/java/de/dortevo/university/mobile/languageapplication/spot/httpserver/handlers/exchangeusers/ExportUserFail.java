/*
 * Lets an authorized client report that an export failed. The same shared extras list that the
 * other export handlers read must be set. If it is, two events are published,
 * ExchangeClientCanceled and then ExportUserFailEvent, and the handler answers status fail. The
 * list is only read, never cleared.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.exchangeusers;

import androidx.annotation.NonNull;

import de.dortevo.university.mobile.languageapplication.spot.httpserver.SafeJSONObject;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.SaltedAuthorizationRequired;

import fi.iki.elonen.NanoHTTPD;

import java.util.List;

public class ExportUserFail extends SaltedAuthorizationRequired {

    //region [Constructors]

    public ExportUserFail(final @NonNull ServeShared serveShared) {
        super(serveShared);
    }

    //endregion

    //region [Implementation of SaltedAuthorizationRequired]

    @NonNull
    @Override
    protected NanoHTTPD.Response doServe(@NonNull final NanoHTTPD.IHTTPSession session) {
        try {
            // The cast only verifies List; any other type ends in the 503 branch.
            final List<Long> userBatches = (List<Long>) serveShared.extras.get(ExchangeUsers.EXTRA_USER_BATCHES_TO_EXPORT);

            if (userBatches != null && userBatches.size() > 0) {
                final String remoteIpAddress = session.getRemoteIpAddress();
                // Both events go to the same stream in this order, so listeners see the cancel
                // before the failure record.
                serveShared.events.onNext(new ExchangeClientCanceled(remoteIpAddress));
                serveShared.events.onNext(new ExportUserFailEvent(remoteIpAddress, userBatches));

                return serve(NanoHTTPD.Response.Status.OK, new SafeJSONObject() {{
                    this.put("status", "fail");
                }});
            } else {
                // Returned when no export list is set or it is empty; no events are emitted in
                // that case.
                return NanoHTTPD.newFixedLengthResponse(
                    NanoHTTPD.Response.Status.NOT_FOUND,
                    "application/json",
                    "{\"undefined_creation_batches\":\"Undefined Creation Batch List\"}"
                );
            }
        } catch (Exception e) {
            // Failures in reading extras or publishing events end here as 503 with the exception
            // attached.
            return serve(NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE, new SafeJSONObject() {{
                this.put("unexpected_exception", e);
            }});
        }
    }

    //endregion

}
