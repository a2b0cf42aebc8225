/*
 * Serves one cached JSON file that lists all downloadable types, through the
 * cache-and-authorization base handler. Unlike the per-language handler, neither the cache key nor
 * the file path depends on the request, so every caller shares one cache entry and one file.
 * doServe only adds a FetchAllDownloadableTypesEvent with the client IP before delegating.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.downloadabletypes;

import androidx.annotation.NonNull;

import de.dortevo.university.mobile.languageapplication.data.tools.Context;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.CacheAuthorizationHandler;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;

public class FetchAllDownloadableTypes extends CacheAuthorizationHandler {

    //region [Constructors]

    public FetchAllDownloadableTypes(final @NonNull ServeShared serveShared) {
        super(serveShared);
    }

    //endregion

    //region [Implementation of CacheAuthorizationHandler]

    @NonNull
    @Override
    protected String getCacheKey() {
        // This key is fixed because nothing in the request changes the response.
        return "all_downloadable_types";
    }

    @NonNull
    @Override
    protected File getAssetFile() {
        return new File(Context.getFilesDir(context.get()).getAbsolutePath() + "/cached.requests/downloadabletypes/all.json");
    }

    @NonNull
    @Override
    protected NanoHTTPD.Response doServe(@NonNull final NanoHTTPD.IHTTPSession session) {
        // The event is published before super.doServe, so it is emitted regardless of the base
        // handler's outcome.
        serveShared.events.onNext(new FetchAllDownloadableTypesEvent(session.getRemoteIpAddress()));

        return super.doServe(session);
    }

    //endregion

}
