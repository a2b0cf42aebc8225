/*
 * Serves a cached game-pack JSON file from the app's files folder to an authorized client. The
 * file is chosen by the tag query parameter, and each request is reported as an event.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.gamepacks;

import de.dortevo.university.mobile.languageapplication.data.tools.Context;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.AuthorizationRequired;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;

public class FetchAllGamePacks extends AuthorizationRequired {

    public FetchAllGamePacks(final ServeShared serveShared) {
        super(serveShared);
    }

    @Override
    protected NanoHTTPD.Response doServe(final NanoHTTPD.IHTTPSession session) {
        // Emitted before the tag is checked, so every request that reaches doServe is reported,
        // whatever file it ends up with.
        serveShared.events.onNext(new FetchAllGamePacksEvent(
                session.getRemoteIpAddress()
        ));

        String tag = parameters.get.get("tag");
        String pageSize = parameters.get.get("pageSize");

        // a tag with path separators must not leave the cache folder
        if (tag == null || pageSize != null || tag.contains("/") || tag.contains("\\")) {
            // Example: tag=../x, a missing tag, or a pageSize parameter with any value all lead to
            // serving all.json.
            tag = "all";
        }

        return serve(
                new File(
                        Context
                                .getFilesDir(context.get())
                                .getAbsolutePath() +
                                "/cached.requests/gamepacks/" +
                                tag +
                                ".json"
                )
        );
    }
}
