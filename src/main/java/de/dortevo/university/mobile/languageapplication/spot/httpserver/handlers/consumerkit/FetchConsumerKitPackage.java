/*
 * Streams a versioned consumer kit zip from the app's files directory, choosing the file by the
 * version query parameter. It emits an event first, then builds the path. It passes the file to
 * the inherited serve(File) only if the path stays inside the files directory and the file exists.
 * In every other case, including any exception, it answers 404 with an XML BlobNotFound body that
 * includes the current time.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.consumerkit;

import de.dortevo.university.mobile.languageapplication.data.tools.Context;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.WeakAuthorizationRequired;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class FetchConsumerKitPackage extends WeakAuthorizationRequired {
    public FetchConsumerKitPackage(ServeShared serveShared) {
        super(serveShared);
    }

    @Override
    protected NanoHTTPD.Response doServe(NanoHTTPD.IHTTPSession session) {
        serveShared.events.onNext(new FetchConsumerKitPackageEvent(session.getRemoteIpAddress()));

        NanoHTTPD.Response response;
        try {
            String version = parameters.get.get("version");
            File baseDir = Context.getFilesDir(context.get());
            // version is joined into the name unchecked: version=1.2 gives
            // cache_consumer-kit_consumer-kit-wrapper-1.2.zip, and a missing parameter puts the
            // text null into the name.
            File file = new File(baseDir.getAbsolutePath() + "/cache_consumer-kit_consumer-kit-wrapper-" + version + ".zip");
            // The containment check runs before exists(), so a version containing ../ segments
            // cannot reach files outside baseDir.
            if (isInside(baseDir, file) && file.exists()) {
                response = super.serve(file);
            } else {
                response = NanoHTTPD.newFixedLengthResponse(
                        NanoHTTPD.Response.Status.NOT_FOUND,
                        "application/xml",
                        "<?xml version=\"1.0\" encoding=\"utf-8\"?><Error><Code>BlobNotFound</Code><Message>The specified blob does not exist.\nRequestId: undefined\nTime:" + new Date().toString() + "</Message></Error>"
                );
            }
        } catch (Exception ex) {
            // This is the same body as the not-found branch, so a client cannot tell a failure
            // from a missing file.
            response = NanoHTTPD.newFixedLengthResponse(
                    NanoHTTPD.Response.Status.NOT_FOUND,
                    "application/xml",
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?><Error><Code>BlobNotFound</Code><Message>The specified blob does not exist.\nRequestId: undefined\nTime:" + new Date().toString() + "</Message></Error>"
            );
        }
        
        return response;
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links. The separator is
     * appended so that a sibling directory such as files2 does not count as inside files.
     * getCanonicalPath may throw IOException, which doServe turns into the 404.
     */
    private static boolean isInside(File baseDir, File file) throws IOException {
        String base = baseDir.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }
}
