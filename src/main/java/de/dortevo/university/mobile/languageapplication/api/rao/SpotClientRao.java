/*
 * Talks to a spot server with plain GET requests. homepage reads the server's version data and
 * logo, identify sends an identity header and reads the server's name, features and options, and
 * ping times one full request. These calls use okHttpClient directly and pass the raw response
 * through traceResponse instead of getResponse, with a client built on 10-second timeouts.
 * Failures are rethrown after logging; ping logs the stack trace through Rafter.D rather than
 * logException.
 */
package de.dortevo.university.mobile.languageapplication.api.rao;

import android.util.Log;

import de.dortevo.university.mobile.languageapplication.data.entity.PingResponse;
import de.dortevo.university.mobile.languageapplication.data.entity.SpotServer;
import de.dortevo.university.mobile.languageapplication.data.entity.SpotServerConfiguration;
import de.dortevo.university.mobile.languageapplication.data.tools.PingResponses;
import de.dortevo.university.mobile.languageapplication.rafter.Rafter;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

public class SpotClientRao extends BaseRao {

    /**
     * Each of the connect, write and read timeouts is 10000 ms, so a silent server fails within
     * about 10 seconds per phase.
     */
    @Override
    protected OkHttpClient initializeOkHttpClient() {
        return new OkHttpClient.Builder()
            .connectTimeout(10000, TimeUnit.MILLISECONDS)
            .writeTimeout(10000, TimeUnit.MILLISECONDS)
            .readTimeout(10000, TimeUnit.MILLISECONDS)
        .build();
    }

    public SpotServer homepage(final String url) throws Exception {
        try {
            return doHomepage(url);
        } catch (Exception e) {
            logException(e, "SpotClientRao::homepage");

            throw e;
        }
    }

    private SpotServer doHomepage(final String url) throws Exception {
        Request request = new Request.Builder()
            .url(url)
            .build();

        String response = getResponseString(
            traceResponse(
                okHttpClient.newCall(request).execute()
            )
        );

        // All fields sit under a spot_http_server object. getString throws for any missing key,
        // while http_server_name falls back to null, so a server that omits it is still accepted.
        JSONObject spotHttpServer = new JSONObject(response).getJSONObject("spot_http_server");

        return new SpotServer(
            url,
            spotHttpServer.getString("application_version_code"),
            spotHttpServer.getString("application_version_name"),
            spotHttpServer.getString("http_server_version"),
            spotHttpServer.optString("http_server_name", null),
            spotHttpServer.getString("logo")
        );
    }

    public SpotServerConfiguration identify(final String url) throws Exception {
        try {
            return doIdentify(url);
        } catch (Exception e) {
            logException(e, "SpotClientRao::identify");

            throw e;
        }
    }

    /**
     * The identity header with value spot-capable-client is the only difference between this
     * request and the one homepage builds.
     */
    private SpotServerConfiguration doIdentify(final String url) throws Exception {
        Request request = new Request.Builder()
            .url(url)
            .addHeader("identity", "spot-capable-client")
            .build();

        String response = getResponseString(
            traceResponse(
                okHttpClient.newCall(request).execute()
            )
        );

        JSONObject spotServerConfiguration = new JSONObject(response);

        // features and options are read as plain strings and passed on unparsed; any of the three
        // missing keys throws JSONException.
        return new SpotServerConfiguration(
            spotServerConfiguration.getString("name"),
            spotServerConfiguration.getString("features"),
            spotServerConfiguration.getString("options")
        );
    }

    public PingResponse ping(final String url) throws Exception {
        try {
            return doPing(url);
        } catch (Exception e) {
            Rafter.D("SpotClientRao", "ping", Log.getStackTraceString(e));

            throw e;
        }
    }

    private PingResponse doPing(final String url) throws Exception {
        Request request = new Request.Builder()
            .url(url)
            .build();

        // The interval covers sending, waiting and reading the whole body through
        // getResponseString, whose result is discarded. For example, before 1000 and after 1240
        // give 240 ms, which is stored and also passed to PingResponses.measure.
        long before = new Date().getTime();
        getResponseString(
            traceResponse(
                okHttpClient.newCall(request).execute()
            )
        );
        long after = new Date().getTime();

        return new PingResponse(
            after - before,
            PingResponses.measure(after - before)
        );
    }
}
