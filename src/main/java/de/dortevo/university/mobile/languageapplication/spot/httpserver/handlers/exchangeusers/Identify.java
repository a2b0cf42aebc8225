/*
 * Answers a client's identify request for the user exchange. The identity header must exactly
 * match the expected client string. A matching client gets a fresh token, which is recorded in
 * serveShared.tokens under its remote IP and returned in a token response header. The reply also
 * carries a JSON summary of the creation batches listed under extraUserBatchesToExport in
 * serveShared.extras, loaded through UserBatchProcessObservable on the serving thread. An
 * IdentifyEvent is pushed onto serveShared.events only on that path, and a wrong identity gets a
 * fixed plain-text body with status 200.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.exchangeusers;

import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatchComplete;
import de.dortevo.university.mobile.languageapplication.data.tools.CreationBatchCompleted;
import de.dortevo.university.mobile.languageapplication.observable.user.batch.UserBatchProcessObservable;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.RequestHandler;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;

import fi.iki.elonen.NanoHTTPD;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.jalvavo.instancefactory.Fi;

public class Identify extends RequestHandler {

    /**
     * Shared by all instances; it supplies the nonce mixed into each token and the extra random
     * part of the fallback token.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final UserBatchProcessObservable userBatchProcessObservable;

    /**
     * Takes the observable directly, so a caller can pass its own instance; the other constructor
     * looks one up through Fi.
     */
    public Identify(
            final UserBatchProcessObservable userBatchProcessObservable,
            final ServeShared serveShared
    ) {
        super(serveShared);
        this.userBatchProcessObservable = userBatchProcessObservable;
    }

    public Identify(final ServeShared serveShared) {
        this(
                Fi.get(UserBatchProcessObservable.class),
                serveShared
        );
    }

    @Override
    public NanoHTTPD.Response serve(final NanoHTTPD.IHTTPSession session) {
        Map<String, String> headers = session.getHeaders();

        // A missing header leaves identity null, which isIdentityValid rejects.
        boolean identityExists = headers.containsKey("identity");
        String identity = identityExists ?
                headers.get("identity") :
                null;
        if (isIdentityValid(identity)) {
            String token = generateToken();
            if (token != null) {
                // The token is stored before the batch list is checked, so a client that then gets
                // NOT_FOUND still has a token recorded for its IP, although that reply does not
                // carry it.
                serveShared.tokens.put(session.getRemoteIpAddress(), token);
                // The extras value is cast unchecked, so it has to be a List of Long batch ids; a
                // value of another type fails here or when the list is used.
                List<Long> extraUserBatchesToExport =
                        (List<Long>) serveShared.extras.get(
                                "extraUserBatchesToExport"
                        );
                // Both a null and an empty list lead to the NOT_FOUND branch.
                if (extraUserBatchesToExport != null &&
                        extraUserBatchesToExport.size() > 0
                ) {
                    // blockingGet makes the serving thread wait until the local lookup finishes,
                    // and rethrows the lookup's error, if any, out of serve.
                    List<CreationBatchComplete> creationBatchCompleteds =
                            userBatchProcessObservable
                                    .fetchLocalCreationBatchCompletes(
                                            extraUserBatchesToExport
                                    )
                                    .blockingGet();

                    // Emitted only here, after the lookup succeeded, so refused and NOT_FOUND
                    // requests are not reported.
                    serveShared.events.onNext(new IdentifyEvent(
                            session.getRemoteIpAddress()
                    ));

                    // The body is built by concatenation: the name is fixed and toJsonSummary's
                    // output is inserted unquoted, so it must itself be valid JSON for the reply
                    // to parse.
                    NanoHTTPD.Response response = NanoHTTPD.newFixedLengthResponse(
                            NanoHTTPD.Response.Status.OK,
                            "application/json",
                            "{" +
                                    "\"name\":\"Exchange Users\"" +
                                    "," +
                                    "\"summary\":" + CreationBatchCompleted
                                    .toJsonSummary(
                                            creationBatchCompleteds
                                    ) +
                                    "}"
                    );
                    // The token travels only in this header, not in the JSON body.
                    response.addHeader(
                            "token",
                            token
                    );
                    return response;
                } else {
                    // Fixed JSON error object with status 404 and no token header.
                    return NanoHTTPD.newFixedLengthResponse(
                            NanoHTTPD.Response.Status.NOT_FOUND,
                            "application/json",
                            "{" +
                                    "\"undefined_creation_batches\":" + "\"Undefined Creation Batch List\"" +
                                    "}"
                    );
                }
            } else {
                // Same fixed plain-text body and status 200 as the refused-identity branch, sent
                // when no token was produced.
                return NanoHTTPD.newFixedLengthResponse(
                        NanoHTTPD.Response.Status.OK,
                        "text/plain; charset=UTF-8",
                        "When the yields are down to three percent\n" +
                                "And vacancy is low\n" +
                                "When upgrades are running smooth and fast\n" +
                                "The company will grow\n" +
                                "This is the dawning of the age of Harborline\n" +
                                "The age of Harborline\n" +
                                "Harborline! Harborline!\n" +
                                "\n" +
                                "When we cherry pick out properties\n" +
                                "We always get the best\n" +
                                "All the lemons in the packages\n" +
                                "We can leave to the rest\n" +
                                "This is the dawning of the age of Harborline\n" +
                                "The age of Harborline\n" +
                                "Harborline! Harborline!\n" +
                                "\n" +
                                "Staff, procurement, finance, own school\n" +
                                "Business, property, construction\n" +
                                "Customer and tech and IT\n" +
                                "Better living, first class service\n" +
                                "Triple B in rating want plus\n" +
                                "Happy tenants we take care of\n" +
                                "Harborline!\n" +
                                "Harborline!\n" +
                                "\n" +
                                "Friendly, helping, equal with respect\n" +
                                "That’s how it should be done\n" +
                                "Treating tenants staff and everyone\n" +
                                "This is what makes work fun\n" +
                                "This is the dawning of the age of Harborline\n" +
                                "The age of Harborline\n" +
                                "Harborline! Harborline!"
                );
            }
        } else {
            // A missing or wrong identity gets status 200 with a fixed plain-text body rather than
            // an error status, and no token is created or stored.
            return NanoHTTPD.newFixedLengthResponse(
                    NanoHTTPD.Response.Status.OK,
                    "text/plain; charset=UTF-8",
                    "When the yields are down to three percent\n" +
                            "And vacancy is low\n" +
                            "When upgrades are running smooth and fast\n" +
                            "The company will grow\n" +
                            "This is the dawning of the age of Harborline\n" +
                            "The age of Harborline\n" +
                            "Harborline! Harborline!\n" +
                            "\n" +
                            "When we cherry pick out properties\n" +
                            "We always get the best\n" +
                            "All the lemons in the packages\n" +
                            "We can leave to the rest\n" +
                            "This is the dawning of the age of Harborline\n" +
                            "The age of Harborline\n" +
                            "Harborline! Harborline!\n" +
                            "\n" +
                            "Staff, procurement, finance, own school\n" +
                            "Business, property, construction\n" +
                            "Customer and tech and IT\n" +
                            "Better living, first class service\n" +
                            "Triple B in rating want plus\n" +
                            "Happy tenants we take care of\n" +
                            "Harborline!\n" +
                            "Harborline!\n" +
                            "\n" +
                            "Friendly, helping, equal with respect\n" +
                            "That’s how it should be done\n" +
                            "Treating tenants staff and everyone\n" +
                            "This is what makes work fun\n" +
                            "This is the dawning of the age of Harborline\n" +
                            "The age of Harborline\n" +
                            "Harborline! Harborline!"
            );
        }
    }

    /**
     * Protected so a subclass can change the fixed prefix; the millisecond time string is appended
     * to it before hashing.
     */
    protected String generateTokenRaw(final String dateRaw) {
        return "spot-token-salt" + dateRaw;
    }

    /**
     * Hashes the prefix, the current time in milliseconds and a random long with SHA-1 into a
     * 40-character lowercase hex string. Example: with nonce -42 the digested input is the prefix,
     * then the time digits, then -42. Two calls in the same millisecond still differ through the
     * nonce.
     */
    private String generateToken() {
        String dateRaw = Long.valueOf(new Date().getTime()).toString();
        // random part keeps the token from being guessed from the time alone
        String nonce = Long.toString(RANDOM.nextLong());
        String token;
        try {
            token = DigestUtils.sha1Hex(
                    (generateTokenRaw(dateRaw) + nonce).getBytes(StandardCharsets.UTF_8)
            );
        } catch (Throwable t) {
            // If hashing throws anything, the token becomes the nonce, the time and a second
            // random long joined by dots, so a token is still returned, just not as hex.
            token = nonce + "." + dateRaw + "." + RANDOM.nextLong();
        }
        return token;
    }

    private boolean isIdentityValid(final String identity) {
        // Exact, case-sensitive match; calling equals on the literal lets a null identity return
        // false without a NullPointerException.
        return "spot-capable-client".equals(identity);
    }
}
