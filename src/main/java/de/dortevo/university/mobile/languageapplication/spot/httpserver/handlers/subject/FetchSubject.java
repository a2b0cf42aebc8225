/*
 * Serves one subject's stored JSON file, chosen by the "id" parameter, through the parent handler.
 * getCacheKey, getAssetFile and doServe each parse the id again, and doServe posts an event before
 * deferring to the parent.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.subject;

import de.dortevo.university.mobile.languageapplication.data.tools.Context;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.CacheAuthorizationHandler;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;

public class FetchSubject extends CacheAuthorizationHandler {

    public FetchSubject(ServeShared serveShared) {
        super(serveShared);
    }

    @Override
    protected String getCacheKey() {
        // Parsing normalises the id, so "007" and "7" both give "subject_7"; a missing or
        // non-numeric id throws NumberFormatException.
        return "subject_"+Long.parseLong(parameters.get.get("id"));
    }

    @Override
    protected File getAssetFile() {
        // For id=12 the file is "cached.requests/subject/12.json" under the files directory.
        Long subjectId = Long.parseLong(parameters.get.get("id"));
        return new File(Context.getFilesDir(context.get()).getAbsolutePath()
                + "/cached.requests/subject/" + subjectId + ".json");
    }

    @Override
    protected NanoHTTPD.Response doServe(NanoHTTPD.IHTTPSession session) {
        // Parsed here too, so a bad id fails before the event is posted or the parent runs.
        Long subjectId = Long.parseLong(parameters.get.get("id"));
        serveShared.events.onNext(new FetchSubjectEvent(session.getRemoteIpAddress(), subjectId));

        return super.doServe(session);
    }

}
