/*
 * Shared request plumbing for the API access classes. Subclasses build an OkHttp Request and pass
 * it to getResponse, which checks connectivity through the NetworkManager and runs the call via
 * the Processor. They then read the body with getResponseString, which throws
 * RequestFailedException when the status is not 2xx. Both steps report failures through
 * logException, which forwards to the CrashlyticsManager only when reporting is enabled and the
 * device is online. Before logging, headers go through prepareHeaders and bodies through
 * filterBodyForTrace, so Authorization values and the listed credential fields are masked.
 */
package de.dortevo.university.mobile.languageapplication.api.rao;

import de.dortevo.university.mobile.languageapplication.Settings;
import de.dortevo.university.mobile.languageapplication.api.exceptions.RequestFailedException;
import de.dortevo.university.mobile.languageapplication.api.rao.processor.Processor;
import de.dortevo.university.mobile.languageapplication.api.tools.LogDecoration;
import de.dortevo.university.mobile.languageapplication.management.CrashlyticsManager;
import de.dortevo.university.mobile.languageapplication.management.NetworkManager;
import de.dortevo.university.mobile.languageapplication.management.TrackingManager;

import java.io.IOException;
import java.util.Set;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.jalvavo.instancefactory.Fi;

/**
 * access to api base rao
 */
public abstract class BaseRao {

    private final NetworkManager networkManager;
    private final TrackingManager trackingManager;
    private final CrashlyticsManager crashlyticsManager;
    /**
     * getResponse hands each request to this processor together with the client, rather than
     * executing the call itself.
     */
    protected final Processor processor;

    /**
     * Built once in the constructor and returned by getOkHttpClient, so the requests of one
     * instance reuse the same client.
     */
    protected final OkHttpClient okHttpClient;
    /**
     * constructor
     *
     * @param networkManager    network manager
     * @param trackingManager   tracking manager
     * @param crashlyticsManager crashlytics manager
     * @param processor         processor
     */
    public BaseRao(
            final NetworkManager networkManager,
            final TrackingManager trackingManager,
            final CrashlyticsManager crashlyticsManager,
            final Processor processor
    ) {
        this.networkManager = networkManager;
        this.trackingManager = trackingManager;
        this.crashlyticsManager = crashlyticsManager;
        this.processor = processor;

        // initializeOkHttpClient is overridable and runs here, inside the base constructor, before
        // any subclass field is assigned, so an override must not read subclass state.
        this.okHttpClient = initializeOkHttpClient();
    }

    /**
     * default constructor
     */
    public BaseRao() {
        // Resolves each collaborator through the Fi instance factory; subclass constructors that
        // do not call another super constructor land here through the implicit super().
        this(
                Fi.get(NetworkManager.class),
                Fi.get(TrackingManager.class),
                Fi.get(CrashlyticsManager.class),
                Fi.get(Processor.class)
        );
    }

    /**
     * Hook for subclasses that need a configured client; the default uses a plain OkHttpClient.
     */
    protected OkHttpClient initializeOkHttpClient() {
        return new OkHttpClient();
    }

    protected OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    protected Response getResponse(final Request request) throws IOException {
        try {
            // requestToExecute is called for every attempt, including ones that are then rejected
            // as offline.
            networkManager.requestToExecute();
            // The offline case throws an IOException inside the try, so it takes the same failure
            // path as a transport error: traceRequest, requestFailed, logging and rethrow.
            if (networkManager.isConnected()) {
                // traceResponse only sees responses that came back; only IOException is caught
                // below, so a runtime exception from transaction skips requestFailed and logging.
                return traceResponse(processor.transaction(getOkHttpClient(), request));
            } else {
                // The message records the forced offline settings and each connectivity flag;
                // isConnected is queried again here, so its printed value comes from a second
                // call.
                throw new IOException(
                        "[ BaseRao ] getResponse - networkManager.isConnected() is false; [ " +
                                networkManager.getForcedOfflineMode() +
                                " | " +
                                networkManager.getForcedOfflineModeEnabled() +
                                " ]; [ " +
                                networkManager.isConnected() +
                                " = " +
                                networkManager.isWifi() +
                                " || " +
                                networkManager.isMobile() +
                                " || " +
                                networkManager.isEthernet() +
                                " ]"
                );
            }
        } catch (IOException e) {
            traceRequest(request, e);
            // Each caught IOException, offline or transport, is reported to the network manager
            // before it is logged and rethrown.
            networkManager.requestFailed();
            logException(
                    e,
                    "Request: " + request.toString(),
                    "Request Headers: " + prepareHeaders(request.headers()),
                    "Class: " + LogDecoration.getInstance().getCallerClassAndMethod(getClass())
            );
            // Rethrows the original exception, so callers see the same type and message.
            throw e;
        }
    }

    /**
     * response to string
     *
     * @param response response
     * @return string response
     * @throws IOException on error
     */
    protected String getResponseString(Response response) throws IOException {
        // string() consumes the body, so this can run only once per response; the body is read
        // before the status check so the error payload can go into the exception and the log.
        String responseString = response.body().string();

        if (!response.isSuccessful()) {
            // Carries the HTTP status and raw body, for example a 404 together with its error
            // JSON.
            RequestFailedException e = new RequestFailedException(response.code(), responseString);

            Request request = response.request();

            StringBuilder message = new StringBuilder();
            message.append("Request & Response Details:\n");
            message.append("Request: ").append(request != null ? request.toString() : "undefined").append("\n");
            // For a GET the request body is null, so requestBodyToString fails inside its try and
            // returns an empty string, which the filter leaves empty.
            message.append("Request Body: ").append(request != null ? filterBodyForTrace(requestBodyToString(request.body())) : "undefined").append("\n");
            message.append("Request Headers: ").append(request != null ? prepareHeaders(request.headers()) : "undefined").append("\n");
            message.append("Response: ").append(response.toString()).append("\n");
            message.append("Response Body: ").append(filterBodyForTrace(responseString)).append("\n");
            message.append("Response Headers: ").append(prepareHeaders(response.headers())).append("\n");

            logException(
                    e,
                    message.toString(),
                    LogDecoration.getInstance().getCallerClassAndMethod(getClass())
            );
            // Thrown after logging; the subclass wrappers catch it, log it again under their own
            // tag and rethrow.
            throw e;
        } else {
            return responseString;
        }
    }

    /**
     * log exception
     *
     * @param throwable throwable
     * @param messages  custom messages
     */
    protected void logException(Throwable throwable, String... messages) {
        // All three gates must pass: reporting is not disabled in Settings, the device is online,
        // and the tracking manager allows rao exceptions.
        if (!Settings.disableRaoExceptionReporting && networkManager.isOnline() && trackingManager.trackRaoExceptions) {
            crashlyticsManager.logException(throwable, messages);
        }
    }

    protected String requestBodyToString(final RequestBody requestBody) {
        try {
            final Buffer buffer = new Buffer();
            // Serialises the body into an in-memory buffer so it can be read as UTF-8 text; any
            // failure, including a null body, yields an empty string so the error report is still
            // built.
            requestBody.writeTo(buffer);
            return buffer.readUtf8();
        } catch (final Exception e) {
            return "";
        }
    }

    protected String prepareHeaders(Headers headers) {
        StringBuilder sb = new StringBuilder();
        // The result starts with a newline so the headers sit under their label, one "  [ name ]
        // value" line each; with no headers the result is just "\n".
        sb.append("\n");

        Set<String> keys = headers.names();
        final int size = keys.size();
        int i = 0;
        // Iterates distinct header names, so a name sent more than once is shown with the single
        // value headers.get returns.
        for(String key : keys) {
            // keep bearer tokens out of the logs
            String value = "Authorization".equalsIgnoreCase(key) ? "********" : headers.get(key);
            // ++i < size adds a newline after every entry except the last; with two headers the
            // first line ends in a newline and the second does not.
            sb.append("  [ ").append(key).append(" ] ").append(value).append(++i < size ? "\n" : "");
        }

        return sb.toString();
    }

    protected String filterBodyForTrace(String body) {
        // Each pattern masks the quoted string value of one named key wherever it occurs, allowing
        // non-word characters such as spaces around the colon; for example {"password" : "abc"}
        // becomes {"password":"********"}. Values that are not quoted strings, such as numbers,
        // are left unchanged.
        return body
                .replaceAll("\"userId\"\\W*:\\W*\"([^\"]+)\"", "\"userId\":\"********\"")
                .replaceAll("\"username\"\\W*:\\W*\"([^\"]+)\"", "\"username\":\"********\"")
                .replaceAll("\"password\"\\W*:\\W*\"([^\"]+)\"", "\"password\":\"********\"")
                .replaceAll("\"newUsername\"\\W*:\\W*\"([^\"]+)\"", "\"newUsername\":\"********\"")
                .replaceAll("\"currentPassword\"\\W*:\\W*\"([^\"]+)\"", "\"currentPassword\":\"********\"")
                .replaceAll("\"newPassword\"\\W*:\\W*\"([^\"]+)\"", "\"newPassword\":\"********\"")
                .replaceAll("\"token\"\\W*:\\W*\"([^\"]+)\"", "\"token\":\"********\"")
                .replaceAll("\"refreshToken\"\\W*:\\W*\"([^\"]+)\"", "\"refreshToken\":\"********\"")
                .replaceAll("\"authenticationKey\"\\W*:\\W*\"([^\"]+)\"", "\"authenticationKey\":\"********\"");
    }

    /**
     * Hook called with the failing request before requestFailed; the default does nothing.
     */
    protected void traceRequest(final Request request, final Exception e) {
        // do nothing
    }

    /**
     * Hook applied to each response the processor returns; the default passes it through
     * unchanged.
     */
    protected Response traceResponse(final Response response) {
        return response;
    }

}
