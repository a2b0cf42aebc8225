/*
 * Signs a client in with a secret code, sent as the code field of a JSON POST body, and returns
 * only an access token. doServe parses the body, and handleSecretCode logs in through
 * DataObservable's String overload of login. It blocks for the user, publishes a SignInEvent and
 * builds the reply. A body without code and any non-POST method answer BAD_REQUEST; any exception,
 * including a failed login, answers SERVICE_UNAVAILABLE.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.authorization;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.UserLoginException;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.DataObservable;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SafeJSONObject;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.AuthorizationRequired;

import fi.iki.elonen.NanoHTTPD;

import io.reactivex.rxjava3.functions.BiConsumer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

/**
 * Sign in with secret code handler
 */
public class SignInSecretCode extends AuthorizationRequired {
    private final DataObservable dataObservable;

    /**
     * constructor
     *
     * @param serveShared spot share object
     */
    public SignInSecretCode(final ServeShared serveShared) {
        // Delegates to the two-argument constructor, which lets a caller supply its own
        // DataObservable.
        this(Fi.get(DataObservable.class), serveShared);
    }

    /**
     * constructor
     *
     * @param dataObservable data observable
     * @param serveShared    spot share object
     */
    public SignInSecretCode(final DataObservable dataObservable, final ServeShared serveShared) {
        super(serveShared);

        this.dataObservable = dataObservable;
    }

    @Override
    protected NanoHTTPD.Response doServe(final NanoHTTPD.IHTTPSession session) {
        if (session.getMethod().equals(NanoHTTPD.Method.POST)) {
            try {
                Map<String, String> files = new HashMap<>();
                // parseBody places a raw non-form JSON body under the postData key read below.
                session.parseBody(files);

                JSONObject postData = new JSONObject(files.get("postData"));
                if (postData.has("code")) {
                    return handleSecretCode(postData.getString("code"), session);
                }
                return serve(NanoHTTPD.Response.Status.BAD_REQUEST, new SafeJSONObject() {{
                    put("unsupported_request", "undefined authorization");
                }});
            } catch (final Exception e) {
                return serve(NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE, new SafeJSONObject() {{
                    // Parse errors and login failures alike end here, with the exception under
                    // unexpected_exception.
                    put("unexpected_exception", e);
                }});
            }
        }
        return serve(NanoHTTPD.Response.Status.BAD_REQUEST, new SafeJSONObject() {{
            put("unsupported_method", session.getMethod().name());
        }});
    }

    private NanoHTTPD.Response handleSecretCode(final String secretCode, final NanoHTTPD.IHTTPSession session) throws Exception {
        // Uses the same String overload of login that SignIn uses for authentication keys; a
        // missing user makes the callback throw UserLoginException, so blockingGet fails instead
        // of returning null.
        final User user = dataObservable.login(secretCode)
                .doOnEvent(new BiConsumer<User, Throwable>() {
                    @Override
                    public void accept(final User user, final Throwable throwable) throws UserLoginException {
                        if (user == null) {
                            throw new UserLoginException();
                        }
                    }
                })
                .blockingGet();

        serveShared.events.onNext(new SignInEvent(session.getRemoteIpAddress(), user));

        // Unlike SignIn, only the access token is returned; no refresh token or user details.
        return serve(new SafeJSONObject() {{
            put("accessToken", user.accessToken);
        }});
    }
}
