/*
 * Serves one stored chapter JSON chosen by the id query parameter. The id is parsed separately for
 * the cache key chapter_<id>, for the file path and in doServe. doServe parses the id first, emits
 * a FetchChapterEvent carrying that id, then delegates to the inherited doServe.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.chapter;

import de.dortevo.university.mobile.languageapplication.data.tools.Context;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.CacheAuthorizationHandler;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;

public class FetchChapter extends CacheAuthorizationHandler {
    public FetchChapter(ServeShared serveShared) {
        super(serveShared);
    }

    @Override
    protected String getCacheKey() {
        Long id = Long.parseLong(parameters.get.get("id"));

        return "chapter_" + id;
    }

    @Override
    protected File getAssetFile() {
        Long id = Long.parseLong(parameters.get.get("id"));
        // For id=12 the path is <filesDir>/cached.requests/chapter/12.json, next to the all_for_
        // files used by FetchAllForSubject.
        return new File(Context.getFilesDir(context.get()).getAbsolutePath() + "/cached.requests/chapter/" + id + ".json");
    }

    @Override
    protected NanoHTTPD.Response doServe(NanoHTTPD.IHTTPSession session) {
        // A missing or non-numeric id throws here, before the event is emitted, so no event is
        // sent for such a request.
        Long id = Long.parseLong(parameters.get.get("id"));
        serveShared.events.onNext(new FetchChapterEvent(session.getRemoteIpAddress(), id));

        return super.doServe(session);
    }
}
