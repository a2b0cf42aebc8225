/*
 * Serves the JSON list of all methods through CacheAuthorizationHandler. This subclass supplies
 * the cache key and the file under /cached.requests/methods/all.json in the app's files directory.
 * Its doServe publishes a FetchAllMethodsEvent with the caller's IP and then hands the request to
 * the base doServe for the actual response.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.methods;

import de.dortevo.university.mobile.languageapplication.data.tools.Context;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.CacheAuthorizationHandler;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;

public class FetchAllMethods
        extends CacheAuthorizationHandler {
    public FetchAllMethods(
            final ServeShared serveShared
    ) {
        super(serveShared);
    }

    /**
     * The key is a constant, so every request to this handler uses the same cache key.
     */
    protected String getCacheKey() {
        return "all_methods";
    }

    protected File getAssetFile() {
        return new File(
                Context.getFilesDir(context.get()).getAbsolutePath() +
                        "/cached.requests" +
                        "/methods" +
                        "/all.json");
    }

    protected NanoHTTPD.Response doServe(
            final NanoHTTPD.IHTTPSession session
    ) {
        // The event is published before delegating, so it is emitted even if the base doServe then
        // fails or rejects the request.
        serveShared
                .events
                .onNext(new FetchAllMethodsEvent(
                        session.getRemoteIpAddress()
                ));

        return super.doServe(session);
    }
}
