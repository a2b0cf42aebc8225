/*
 * Answers the homepage request with a JSON description of the server. The body holds fixed version
 * fields, the configured server name read from the DAO on every request, and a logo picked at
 * random from SpotArt.logos. No token is required. Each call publishes a HomepageEvent carrying
 * the client IP on the shared event stream.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.SpotServerConfigurationDao;
import de.dortevo.university.mobile.languageapplication.data.entity.SpotServerConfiguration;
import de.dortevo.university.mobile.languageapplication.spot.SpotArt;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.RequestHandler;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;

import fi.iki.elonen.NanoHTTPD;

import java.util.Random;

import org.jalvavo.instancefactory.Fi;
import org.json.JSONObject;

public class Homepage extends RequestHandler {
    private final SpotServerConfigurationDao spotServerConfigurationDao;

    public Homepage(final SpotServerConfigurationDao spotServerConfigurationDao, final ServeShared serveShared) {
        super(serveShared);
        this.spotServerConfigurationDao = spotServerConfigurationDao;
    }

    /**
     * Convenience constructor that takes the DAO from the ApplicationDatabase instance supplied by
     * Fi.
     */
    public Homepage(final ServeShared serveShared) {
        this(Fi.get(ApplicationDatabase.class).spotServerConfigurationDao(), serveShared);
    }

    @Override
    public NanoHTTPD.Response serve(final NanoHTTPD.IHTTPSession session) {
        final SpotServerConfiguration spotServerConfiguration = spotServerConfigurationDao.fetch();

        serveShared.events.onNext(new HomepageEvent(session.getRemoteIpAddress()));

        // The name is escaped with JSONObject.quote; a missing configuration or a missing name
        // gives JSON null.
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json; charset=UTF-8", "{" +
                "\"spot_http_server\":{" +
                "\"application_version_code\":\"200000396\"," +
                "\"application_version_name\":\"1.36.19.0\"," +
                "\"http_server_version\":\"1.0.0.1\"," +
                "\"http_server_name\":" + (spotServerConfiguration != null && spotServerConfiguration.name != null ? JSONObject.quote(spotServerConfiguration.name) : "null") +
                ",\"logo\":\"" + getRandomLogo() + "\"" +
                "}}"
        );
    }

    /**
     * A new Random is made per call. An empty SpotArt.logos makes nextInt throw, because its bound
     * must be positive.
     */
    private String getRandomLogo() {
        final Random random = new Random();
        return SpotArt.logos.get(random.nextInt(SpotArt.logos.size()));
    }
}
