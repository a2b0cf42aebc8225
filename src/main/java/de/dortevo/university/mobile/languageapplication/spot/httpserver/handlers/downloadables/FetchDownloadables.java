/*
 * Serves the cached downloadables JSON for one language, chosen by the languageCode query
 * parameter, through the cache-and-authorization base handler. This class supplies the cache key
 * and the file path. Its doServe first publishes a FetchDownloadablesEvent carrying the client IP
 * and the raw language code, then hands the request to the base handler.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.downloadables;

import androidx.annotation.NonNull;

import de.dortevo.university.mobile.languageapplication.data.tools.Context;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.CacheAuthorizationHandler;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;

public class FetchDownloadables extends CacheAuthorizationHandler {

    //region [Constructors]

    public FetchDownloadables(final @NonNull ServeShared serveShared) {
        super(serveShared);
    }

    //endregion

    //region [Implementation of CacheAuthorizationHandler]

    @NonNull
    @Override
    protected String getCacheKey() {
        // The key uses the raw parameter. Example: languageCode de gives downloadables_de, and an
        // absent parameter concatenates to downloadables_null.
        return "downloadables_" + parameters.get.get("languageCode");
    }

    @NonNull
    @Override
    protected File getAssetFile() {
        final String requestedLanguageCode = parameters.get.get("languageCode");
        // keep only the last path segment so the request cannot leave the cache directory
        final String languageCode = requestedLanguageCode == null ? null : new File(requestedLanguageCode).getName();

        // With de this resolves to the app files directory plus
        // /cached.requests/downloadables/de.json. A value such as ../x becomes x.json, and a
        // missing code becomes null.json.
        return new File(Context.getFilesDir(context.get()).getAbsolutePath() + "/cached.requests/downloadables/" + languageCode + ".json");
    }

    @NonNull
    @Override
    protected NanoHTTPD.Response doServe(final @NonNull NanoHTTPD.IHTTPSession session) {
        final String languageCode = parameters.get.get("languageCode");

        // The event is emitted before delegation, so it fires whatever the base handler answers.
        serveShared.events.onNext(new FetchDownloadablesEvent(session.getRemoteIpAddress(), languageCode));

        return super.doServe(session);
    }

    //endregion

}
