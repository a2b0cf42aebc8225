/*
 * Serves the JSON list of all languages from a cached file under the app's files directory.
 * doServe first publishes a FetchAllLanguagesEvent with the caller's IP on the shared event
 * stream, then passes the file to the inherited serve(File).
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.language;

import de.dortevo.university.mobile.languageapplication.data.tools.Context;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.AuthorizationRequired;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;

public class FetchAllLanguages
        extends AuthorizationRequired {
    public FetchAllLanguages(
            final ServeShared serveShared
    ) {
        super(serveShared);
    }

    protected NanoHTTPD.Response doServe(
            final NanoHTTPD.IHTTPSession session
    ) {
        serveShared
                .events
                .onNext(new FetchAllLanguagesEvent(
                        session.getRemoteIpAddress()
                ));

        // The path is the files directory plus /cached.requests/language/all.json, and nothing
        // here checks that the file exists.
        return serve(new File(
                Context.getFilesDir(context.get()).getAbsolutePath() +
                        "/cached.requests" +
                        "/language" +
                        "/all.json"));
    }
}
