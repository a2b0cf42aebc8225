/*
 * Serves the JSON stored under cached.requests/chapter for the id query parameter. The same parsed
 * id builds both the cache key and the file path, so the two always refer to the same id. doServe
 * emits a FetchAllForSubjectEvent with the caller's IP before delegating to the inherited doServe.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.chapter;

import de.dortevo.university.mobile.languageapplication.data.tools.Context;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.CacheAuthorizationHandler;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;

public class FetchAllForSubject extends CacheAuthorizationHandler {
    public FetchAllForSubject(ServeShared serveShared) {
        super(serveShared);
    }

    @Override
    protected String getCacheKey() {
        // Long.parseLong throws NumberFormatException if id is missing or not a number, such as
        // id=abc. Parsing also normalises the text, so id=007 gives the key all_for_7.
        Long id = Long.parseLong(parameters.get.get("id"));
        return "all_for_" + id;
    }

    @Override
    protected File getAssetFile() {
        Long id = Long.parseLong(parameters.get.get("id"));
        return new File(Context.getFilesDir(context.get()).getAbsolutePath() + "/cached.requests/chapter/all_for_" + id + ".json");
    }

    @Override
    protected NanoHTTPD.Response doServe(NanoHTTPD.IHTTPSession session) {
        serveShared.events.onNext(new FetchAllForSubjectEvent(session.getRemoteIpAddress()));

        return super.doServe(session);
    }
}
