/*
 * Issues access tokens. A client whose "identity" header holds the expected value gets a fresh
 * token, stored in the shared tokens map under its remote IP. The token is returned in a "token"
 * response header together with a JSON body of the server's name, features and options. Because
 * tokens are keyed by IP, a later identify from the same address replaces the earlier token. Any
 * other request gets a plain-text 200 response, no token and no event.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.SpotServerConfigurationDao;
import de.dortevo.university.mobile.languageapplication.data.entity.SpotServerConfiguration;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.RequestHandler;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;

import fi.iki.elonen.NanoHTTPD;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

public class Identify extends RequestHandler {
    private static final SecureRandom secureRandom = new SecureRandom();

    private final SpotServerConfigurationDao spotServerConfigurationDao;

    public Identify(final SpotServerConfigurationDao spotServerConfigurationDao, final ServeShared serveShared) {
        super(serveShared);
        this.spotServerConfigurationDao = spotServerConfigurationDao;
    }

    public Identify(final ServeShared serveShared) {
        this(Fi.get(ApplicationDatabase.class).spotServerConfigurationDao(), serveShared);
    }

    @Override
    public NanoHTTPD.Response serve(final NanoHTTPD.IHTTPSession session) {
        String token = null;
        String identity = null;

        final Map<String, String> headers = session.getHeaders();
        if (headers.containsKey("identity")) {
            identity = headers.get("identity");
        }
        if (isIdentityValid(identity)) {
            token = generateToken();
        }

        if (token != null) {
            // The token-checking handlers read this map entry, so it must be stored here before
            // the client can use the token.
            serveShared.tokens.put(session.getRemoteIpAddress(), token);

            final SpotServerConfiguration spotServerConfiguration = spotServerConfigurationDao.fetch();

            serveShared.events.onNext(new IdentifyEvent(session.getRemoteIpAddress()));

            // The name is escaped with JSONObject.quote, while features and options are only
            // wrapped in quotes. A missing configuration or field gives JSON null.
            final NanoHTTPD.Response response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", "{" +
                    "\"name\":" + (spotServerConfiguration != null && spotServerConfiguration.name != null ? JSONObject.quote(spotServerConfiguration.name) : "null") +
                    ",\"features\":" + (spotServerConfiguration != null && spotServerConfiguration.features != null ? "\"" + spotServerConfiguration.features + "\"" : "null") +
                    ",\"options\":" + (spotServerConfiguration != null && spotServerConfiguration.options != null ? "\"" + spotServerConfiguration.options + "\"" : "null") +
                    "}"
            );
            response.addHeader("token", token);
            return response;
        } else {
            // A request without the expected identity still gets status 200, with a fixed
            // plain-text body instead of an error status.
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/plain; charset=UTF-8",
                    "When the yields are down to three percent\nAnd vacancy is low\nWhen upgrades are running smooth and fast\nThe company will grow\nThis is the dawning of the age of Examplia\nThe age of Examplia\nExamplia! Examplia!\n\nWhen we cherry pick out properties\nWe always get the best\nAll the lemons in the packages\nWe can leave to the rest\nThis is the dawning of the age of Examplia\nThe age of Examplia\nExamplia! Examplia!\n\nStaff, procurement, finance, own school\nBusiness, property, construction\nCustomer and tech and IT\nBetter living, first class service\nTriple B in rating want plus\nHappy tenants we take care of\nExamplia!\nExamplia!\n\nFriendly, helping, equal with respect\nThat\u2019s how it should be done\nTreating tenants staff and everyone\nThis is what makes work fun\nThis is the dawning of the age of Examplia\nThe age of Examplia\nExamplia! Examplia!");
        }
    }

    /**
     * Prefix combined with the time before hashing; subclasses can override it to change how the
     * time is salted.
     */
    protected String generateTokenRaw(final String time) {
        return "spot-token-salt" + time;
    }

    /**
     * Hashes the salted time plus two random longs with SHA-1, giving 40 hex characters. The
     * random part makes two tokens created in the same millisecond differ.
     */
    private String generateToken() {
        final Long time = new Date().getTime();
        final String timeString = time.toString();
        // unpredictable part so the token can't be derived from the time alone
        final String nonce = Long.toHexString(secureRandom.nextLong()) + Long.toHexString(secureRandom.nextLong());
        try {
            return DigestUtils.sha1Hex((generateTokenRaw(timeString) + nonce).getBytes(StandardCharsets.UTF_8));
        } catch (final Throwable shouldHaveNoReasonToFailButKeepTokenGenerationSaferAgainstChangesOfSaltedTokenAlgorithmInUpdates) {
            return nonce + "." + timeString;
        }
    }

    /**
     * Exact, case-sensitive comparison; a missing header gives null, which does not match.
     */
    private boolean isIdentityValid(final String identity) {
        return "spot-capable-client".equals(identity);
    }
}
