/*
 * Serves a stored JSON file for one storyline, chosen by the "id" parameter, after posting an
 * event naming that storyline. With id=7 the file is "cached.requests/storyline/7.json" under the
 * app's files directory.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.storyline;

import de.dortevo.university.mobile.languageapplication.data.tools.Context;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.AuthorizationRequired;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;

public class FetchStoryline extends AuthorizationRequired {

    public FetchStoryline(ServeShared serveShared) {
        super(serveShared);
    }

    @Override
    protected NanoHTTPD.Response doServe(NanoHTTPD.IHTTPSession session) {
        // A missing or non-numeric id throws NumberFormatException here, before any event is
        // posted, and this method does not catch it.
        Long storylineId = Long.parseLong(parameters.get.get("id"));
        serveShared.events.onNext(new FetchStorylineEvent(session.getRemoteIpAddress(), storylineId));

        return serve(new File(Context.getFilesDir(context.get()).getAbsolutePath()
                + "/cached.requests/storyline/" + storylineId + ".json"));
    }
}
