/*
 * Replays a stored LrsProgress request using its URL, method, headers and body. The outcome is
 * reported as an LrsUploadResult instead of throwing for I/O errors.
 */
package de.dortevo.university.mobile.languageapplication.api.rao;

import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsUploadResult;
import de.dortevo.university.mobile.languageapplication.data.tools.LrsProgressTracking;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LrsRao extends BaseRao {
    public LrsUploadResult upload(
            final LrsProgress lrsProgress
    ) {
        // The body's media type is looked up from the stored headers, with application/json passed
        // as the fallback.
        Request req = new Request.Builder()
                .url(
                        lrsProgress.url
                )
                .method(
                        lrsProgress.method,
                        RequestBody.create(
                                MediaType.parse(
                                        LrsProgressTracking.getContentTypeFromHeaders(
                                                lrsProgress.headers,
                                                "application/json"
                                        )
                                ),
                                lrsProgress.body
                        )
                )
                .headers(
                        Headers.of(
                                lrsProgress.mapHeaders()
                        )
                )
                .build();

        // The request is built outside this try, so errors while building it propagate; only
        // IOException is turned into a failed result.
        try {
            Response response = getResponse(req);

            getResponseString(response);

            // A success result carries no exception; the response body is read and discarded.
            return new LrsUploadResult(
                    true,
                    null
            );
        } catch (IOException e) {
            logException(e, "LrsRao::upload");
            // A failed result keeps the caught exception for the caller.
            return new LrsUploadResult(
                    false,
                    e
            );
        }
    }
}
