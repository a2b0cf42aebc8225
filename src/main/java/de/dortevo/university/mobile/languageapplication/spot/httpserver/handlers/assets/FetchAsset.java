/*
 * Serves a file from the app's files directory, named by the path query parameter, behind a weak
 * authorization check. serve resolves the file into the file field and calls the superclass serve
 * only when the file lies inside the files directory and exists. doServe then reads that field, so
 * it depends on serve having set it for the same request. Any exception, or a path that fails
 * either check, yields null.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.assets;

import de.dortevo.university.mobile.languageapplication.data.tools.Assets;
import de.dortevo.university.mobile.languageapplication.data.tools.Context;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.WeakAuthorizationRequired;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;

/**
 * Fetch asset handler
 */
public class FetchAsset extends WeakAuthorizationRequired {
    private File file;

    /**
     * constructor
     *
     * @param serveShared spot share object
     */
    public FetchAsset(final ServeShared serveShared) {
        super(serveShared);
    }

    @Override
    public NanoHTTPD.Response serve(final NanoHTTPD.IHTTPSession session) {
        try {
            String testPath = parameters.get.get("path");

            File filesDir = Context.getFilesDir(context.get());
            file = new File(filesDir.getAbsolutePath() + "/" + Assets.offlineAssetPath(testPath));

            if (isWithin(filesDir, file) && file.exists()) {
                return super.serve(session);
            }
        } catch (final Exception e) {
            // do nothing
        }

        return null;
    }

    private static boolean isWithin(final File baseDir, final File candidate) throws IOException {
        String base = baseDir.getCanonicalPath();
        String path = candidate.getCanonicalPath();

        // Appending the separator stops sibling prefixes from matching: with base /data/files,
        // /data/files2/a is rejected, and /data/files/../x canonicalises to /data/x and is
        // rejected too.
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    @Override
    protected NanoHTTPD.Response doServe(final NanoHTTPD.IHTTPSession session) {
        serveShared.events.onNext(new FetchAssetEvent(session.getRemoteIpAddress(), file.getName(), file.length()));

        return serve(file);
    }
}
