/*
 * Signs a client in from a JSON POST body, either with username and password or with an
 * authentication key, and returns the user's id, name, type and both tokens. doServe parses the
 * body and picks the credential path. Each path calls the matching DataObservable.login overload,
 * blocks for the result, publishes a SignInEvent with the user and builds the reply. Missing
 * credentials and non-POST methods answer BAD_REQUEST; any exception, including a failed login,
 * answers SERVICE_UNAVAILABLE.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.authorization;

import de.dortevo.university.mobile.languageapplication.data.entity.RegistrableUser;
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
 * Sign in handler
 */
public class SignIn extends AuthorizationRequired {
    /**
     * Performs the actual login; both credential paths block on it.
     */
    private final DataObservable dataObservable;

    /**
     * constructor
     *
     * @param serveShared spot share object
     */
    public SignIn(final ServeShared serveShared) {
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
    public SignIn(final DataObservable dataObservable, final ServeShared serveShared) {
        super(serveShared);

        this.dataObservable = dataObservable;
    }

    @Override
    protected NanoHTTPD.Response doServe(final NanoHTTPD.IHTTPSession session) {
        if (session.getMethod().equals(NanoHTTPD.Method.POST)) {
            try {
                Map<String, String> files = new HashMap<>();
                // NanoHTTPD's parseBody stores a raw non-form request body in the map under the
                // postData key, which is where the JSON is read from next.
                session.parseBody(files);

                // A body that is not a JSON object makes this constructor throw, which ends in the
                // SERVICE_UNAVAILABLE branch.
                JSONObject postData = new JSONObject(files.get("postData"));
                // Username and password take precedence: a body carrying both them and
                // authenticationKey is handled as a password login.
                if (postData.has("username") && postData.has("password")) {
                    return handleUsernamePassword(postData.getString("username"), postData.getString("password"), session);
                } else if (postData.has("authenticationKey")) {
                    return handleAuthenticationKey(postData.getString("authenticationKey"), session);
                }
                return serve(NanoHTTPD.Response.Status.BAD_REQUEST, new SafeJSONObject() {{
                    put("unsupported_request", "undefined authorization");
                }});
            } catch (final Exception e) {
                // Body parsing, JSON errors and failed logins alike end here, reported as
                // SERVICE_UNAVAILABLE with the exception under unexpected_exception.
                return serve(NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE, new SafeJSONObject() {{
                    put("unexpected_exception", e);
                }});
            }

        }
        return serve(NanoHTTPD.Response.Status.BAD_REQUEST, new SafeJSONObject() {{
            put("unsupported_method", session.getMethod().name());
        }});
    }

    private NanoHTTPD.Response handleUsernamePassword(final String username, final String password, final NanoHTTPD.IHTTPSession session) throws Exception {
        final RegistrableUser registrableUser = new RegistrableUser(username, password);

        final User user = dataObservable.login(registrableUser)
                .doOnEvent(new BiConsumer<User, Throwable>() {
                    // When the callback receives no user, as on a failed login, it throws
                    // UserLoginException, so blockingGet raises an error instead of handing back
                    // null.
                    @Override
                    public void accept(final User user, final Throwable throwable) throws UserLoginException {
                        if (user == null) {
                            throw new UserLoginException();
                        }
                    }
                })
                .blockingGet();

        // Published only after a successful login, and carries the signed-in user.
        serveShared.events.onNext(new SignInEvent(session.getRemoteIpAddress(), user));

        return serve(new SafeJSONObject() {{
            put("userId", user.userId);
            put("username", user.username);
            put("userType", user.userType);
            put("accessToken", user.accessToken);
            put("refreshToken", user.refreshToken);
        }});
    }

    private NanoHTTPD.Response handleAuthenticationKey(final String authenticationKey, final NanoHTTPD.IHTTPSession session) throws Exception {
        final User user = dataObservable.login(authenticationKey)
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

        return serve(new SafeJSONObject() {{
            put("userId", user.userId);
            put("username", user.username);
            put("userType", user.userType);
            put("accessToken", user.accessToken);
            put("refreshToken", user.refreshToken);
        }});
    }
}
