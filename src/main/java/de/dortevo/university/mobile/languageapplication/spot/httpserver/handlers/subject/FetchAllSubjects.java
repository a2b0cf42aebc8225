/*
 * Serves the list of all subjects from one fixed file, "cached.requests/subject/all.json" under
 * the files directory. The key and the file do not depend on any request parameter, so every
 * request reads the same data. doServe posts an event and then defers to the parent handler.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.subject;

import de.dortevo.university.mobile.languageapplication.data.tools.Context;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.CacheAuthorizationHandler;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;

public class FetchAllSubjects extends CacheAuthorizationHandler {

    public FetchAllSubjects(ServeShared serveShared) {
        super(serveShared);
    }

    @Override
    protected String getCacheKey() {
        // A constant key, since the response never varies with the request.
        return "all_subjects";
    }

    @Override
    protected File getAssetFile() {
        // The path is rebuilt on each call from the current context's files directory.
        return new File(Context.getFilesDir(context.get()).getAbsolutePath()
                + "/cached.requests/subject/all.json");
    }

    @Override
    protected NanoHTTPD.Response doServe(NanoHTTPD.IHTTPSession session) {
        serveShared.events.onNext(new FetchAllSubjectsEvent(session.getRemoteIpAddress()));
        return super.doServe(session);
    }

}
