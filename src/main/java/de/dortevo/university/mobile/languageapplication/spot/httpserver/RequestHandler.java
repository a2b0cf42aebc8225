/*
 * Base for endpoint handlers that a ServeFactory builds per request, fills with matched URI
 * parameters through getParameters, and then calls serve on. The serve overloads build NanoHTTPD
 * fixed-length responses for empty, plain text, JSON and file bodies, so a subclass only picks a
 * status and a payload. Every handler gets the same ServeShared, while the Android context is held
 * weakly.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver;

import android.content.Context;

import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

public abstract class RequestHandler {
    /**
     * Weak, so a handler does not keep the context alive; get() can return null once it is
     * collected, and serve(String) passes on whatever get() returns.
     */
    protected final WeakReference<Context> context;
    protected final ServeShared serveShared;
    protected final Parameters parameters;

    public RequestHandler(final Context context, final ServeShared serveShared) {
        this.context = new WeakReference<>(context);
        this.serveShared = serveShared;
        parameters = new Parameters();
    }

    public RequestHandler(final ServeShared serveShared) {
        this(Fi.get(ApplicationContext.class), serveShared);
    }

    /**
     * Merges rather than replaces: keys already present are overwritten and others kept. A null
     * map, which the unknown-endpoint fallback receives, changes nothing.
     */
    public void getParameters(final Map<String, String> parameters) {
        if (parameters != null) {
            this.parameters.get.putAll(parameters);
        }
    }

    public abstract NanoHTTPD.Response serve(final NanoHTTPD.IHTTPSession session);

    protected NanoHTTPD.Response serve(final NanoHTTPD.Response.IStatus status) {
        // Null body with an octet-stream type, for responses that carry only a status.
        return NanoHTTPD.newFixedLengthResponse(status, "application/octet-stream", null);
    }

    protected NanoHTTPD.Response serve(final NanoHTTPD.Response.IStatus status,
                                    final String content) {
        return NanoHTTPD.newFixedLengthResponse(status, "text/plain", content);
    }

    protected NanoHTTPD.Response serve(final JSONObject object) {
        return serve(NanoHTTPD.Response.Status.OK, object);
    }

    protected NanoHTTPD.Response serve(final NanoHTTPD.Response.IStatus status,
                                    final JSONObject object) {
        return NanoHTTPD.newFixedLengthResponse(
                status,
                "application/json",
                object.toString()
        );
    }

    /**
     * Resolves the name to a file through the app's context helper and then delegates to
     * serve(File).
     */
    protected NanoHTTPD.Response serve(final String file) {
        return serve(de.dortevo.university.mobile.languageapplication.data.tools.Context.getFileStreamPath(
                context.get(), file));
    }

    protected NanoHTTPD.Response serve(final File f) {
        try {
            if (f.exists()) {
                // The stream is handed to NanoHTTPD together with f.length(), so the response is
                // sent with that fixed length and a MIME type guessed from the file name.
                final FileInputStream stream = new FileInputStream(f);

                final String mimeType = NanoHTTPD.getMimeTypeForFile(f.getName());

                return NanoHTTPD.newFixedLengthResponse(
                        NanoHTTPD.Response.Status.OK,
                        mimeType,
                        stream,
                        f.length()
                );
            } else {
                return NanoHTTPD.newFixedLengthResponse(
                        NanoHTTPD.Response.Status.NOT_FOUND,
                        "application/json",
                        "{\"error\":\"resource not found\"}"
                );
            }
        } catch (Exception e) {
            // Any failure, such as the file not opening, becomes a 503 whose JSON body embeds the
            // exception's toString().
            return NanoHTTPD.newFixedLengthResponse(
                    NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE,
                    "application/json",
                    "{\"unexpected_exception\":\"" + e + "\"}"
            );
        }
    }
}
