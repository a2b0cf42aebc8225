/*
 * Serves the latest release APK to any client over HTTP. serve first publishes a FetchApkEvent on
 * the shared event stream. It then blocks until ReleaseApkObservable reports the latest release
 * name, maps that name to a path under the app's files directory and streams the file if it
 * exists. Every failure path answers NOT_FOUND with a one-key JSON body: a missing file, a
 * ReleaseApkUndefinedException found by ExceptionChecker, or any other exception.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.apk;

import de.dortevo.university.mobile.languageapplication.data.tools.Assets;
import de.dortevo.university.mobile.languageapplication.data.tools.Context;
import de.dortevo.university.mobile.languageapplication.observable.ExceptionChecker;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.ReleaseApkUndefinedException;
import de.dortevo.university.mobile.languageapplication.observable.releaseapk.ReleaseApkObservable;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.RequestHandler;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;

import org.jalvavo.instancefactory.Fi;

/**
 * Fetch apk handler
 */
public class FetchApk extends RequestHandler {
    /**
     * Source of the latest release name; serve blocks on it once per request.
     */
    private final ReleaseApkObservable releaseApkObservable;

    /**
     * constructor
     *
     * @param serveShared spot share object
     */
    public FetchApk(final ServeShared serveShared) {
        // Delegates to the two-argument constructor, which lets a caller supply its own
        // observable.
        this(serveShared, Fi.get(ReleaseApkObservable.class));
    }

    /**
     * constructor
     *
     * @param serveShared          spot share object
     * @param releaseApkObservable observable for apk checking information
     */
    public FetchApk(final ServeShared serveShared, final ReleaseApkObservable releaseApkObservable) {
        super(serveShared);

        this.releaseApkObservable = releaseApkObservable;
    }

    @Override
    public NanoHTTPD.Response serve(final NanoHTTPD.IHTTPSession session) {
        // Published before any check, so the event is emitted even when no APK is served.
        serveShared.events.onNext(new FetchApkEvent(session.getRemoteIpAddress()));

        try {
            // blockingGet holds the server thread until the version check ends; an error from it
            // is rethrown and lands in the catch below.
            String latestRelease = releaseApkObservable.ensureLatestVersion().blockingGet();

            String offlineAssetPath = Assets.offlineAssetPath(latestRelease);
            File outputFile = new File(Context.getFilesDir(context.get()).getAbsolutePath() + "/" + offlineAssetPath);

            if (outputFile.exists()) {
                return serve(outputFile);
            } else {
                return NanoHTTPD.newFixedLengthResponse(
                        NanoHTTPD.Response.Status.NOT_FOUND,
                        "application/json",
                        "{\"undefined_release\":\"missing release info\"}"
                );
            }
        } catch (final Exception e) {
            // The two branches differ only in the JSON key; both keep status NOT_FOUND and echo
            // the exception message.
            if (ExceptionChecker.isLast(e, ReleaseApkUndefinedException.class)) {
                Exception ex = ExceptionChecker.getLast(e, ReleaseApkUndefinedException.class);

                return NanoHTTPD.newFixedLengthResponse(
                        NanoHTTPD.Response.Status.NOT_FOUND,
                        "application/json",
                        "{\"undefined_apk\":\"" + ex.getMessage() + "\"}"
                );
            } else {
                return NanoHTTPD.newFixedLengthResponse(
                        NanoHTTPD.Response.Status.NOT_FOUND,
                        "application/json",
                        "{\"unauthorized_endpoint\":\"" + e.getMessage() + "\"}"
                );
            }
        }
    }
}
