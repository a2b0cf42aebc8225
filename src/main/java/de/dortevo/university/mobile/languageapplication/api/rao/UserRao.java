/*
 * Wraps the user-account HTTP API. Each public method hands off to a private do-method, which
 * builds an OkHttp request, reads the body through BaseRao's getResponse and getResponseString,
 * and turns the JSON into a User, profile, user batch, delete status or plain value. The three
 * delete-status methods log a failure and return an undefined status. Every other public method
 * logs the failure with a method tag and rethrows it. Requests carry a bearer access token, an
 * origin header, both, or neither, depending on the endpoint. Timeouts are per-instance state:
 * setTimeoutMode swaps the client that getOkHttpClient returns around some calls.
 */
package de.dortevo.university.mobile.languageapplication.api.rao;

import androidx.annotation.NonNull;

import de.dortevo.university.mobile.languageapplication.api.map.UserBatchResponseParser;
import de.dortevo.university.mobile.languageapplication.api.map.UserCancelDeleteRequestParser;
import de.dortevo.university.mobile.languageapplication.api.map.UserDeleteRequestParser;
import de.dortevo.university.mobile.languageapplication.api.map.UserDeleteStatusParser;
import de.dortevo.university.mobile.languageapplication.api.map.UserOnlineProfileParser;
import de.dortevo.university.mobile.languageapplication.api.tools.Strings;
import de.dortevo.university.mobile.languageapplication.api.transformer.CancelDeleteUserRequest;
import de.dortevo.university.mobile.languageapplication.api.transformer.CreateUserOnlineProfile;
import de.dortevo.university.mobile.languageapplication.api.transformer.DeleteUserRequest;
import de.dortevo.university.mobile.languageapplication.api.transformer.DeleteUserStatus;
import de.dortevo.university.mobile.languageapplication.api.transformer.GenerateEmailRecoveryRq;
import de.dortevo.university.mobile.languageapplication.api.transformer.GenerateSecretKey;
import de.dortevo.university.mobile.languageapplication.api.transformer.GenerateUsers;
import de.dortevo.university.mobile.languageapplication.api.transformer.Login;
import de.dortevo.university.mobile.languageapplication.api.transformer.LoginAuthenticationKey;
import de.dortevo.university.mobile.languageapplication.api.transformer.RefreshToken;
import de.dortevo.university.mobile.languageapplication.api.transformer.RegisterPersonal;
import de.dortevo.university.mobile.languageapplication.api.transformer.SecretCode;
import de.dortevo.university.mobile.languageapplication.api.transformer.SetNewPasswordRq;
import de.dortevo.university.mobile.languageapplication.api.transformer.SetPassword;
import de.dortevo.university.mobile.languageapplication.api.transformer.SetUserOnlineProfile;
import de.dortevo.university.mobile.languageapplication.api.transformer.UpdateEmail;
import de.dortevo.university.mobile.languageapplication.api.transformer.UpdateUsername;
import de.dortevo.university.mobile.languageapplication.api.transformer.VisitedSubject;
import de.dortevo.university.mobile.languageapplication.data.entity.AuthenticationKey;
import de.dortevo.university.mobile.languageapplication.data.entity.RegistrableUser;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.UpdatePassword;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserBatchResponse;
import de.dortevo.university.mobile.languageapplication.data.entity.UserDeleteStatus;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOfflineInformation;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOnlineProfile;
import de.dortevo.university.mobile.languageapplication.data.tools.Users;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.jalvavo.hal.Hal;

public class UserRao extends BaseRao {

    /**
     * Modes for setTimeoutMode: 1 selects the base client from BaseRao, 2 a client with 4-second
     * timeouts, 3 a client with 30-second timeouts. None of them is 0, the int default of
     * timeoutMode, so the constructor's first setTimeoutMode call always sees a change and assigns
     * a client.
     */
    private static final int DEFAULT_MODE = 1;
    private static final int SHORT_MODE = 2;
    private static final int LONG_MODE = 3;

    /**
     * Holds the client that getOkHttpClient hands out. It is replaced with a freshly built client
     * on every mode change and is never reused across changes.
     */
    private OkHttpClient okHttpClient;
    /**
     * The mode that was applied last. It starts at 0 until the constructor runs and is shared by
     * every request made through this instance.
     */
    private int timeoutMode;

    public UserRao() {
        // Needed so okHttpClient is set at all: while the field is still 0, this call takes the
        // branch that assigns the base client, and without it getOkHttpClient would return null.
        setTimeoutMode(DEFAULT_MODE);
    }

    /**
     * Wrapper pattern used throughout the class: the exception is logged with a tag naming the
     * method and then rethrown unchanged, so callers still see its original type.
     */
    public UserOnlineProfile fetchUserOnlineProfile(@NonNull String apiEndpointProfiles, @NonNull User user)
            throws Exception {

        try {
            return doFetchUserOnlineProfile(apiEndpointProfiles, user);
        } catch (Exception exc) {
            logException(exc,"UserRao::fetchUserOnlineProfile");

            throw exc;
        }
    }

    @NonNull
    private UserOnlineProfile doFetchUserOnlineProfile(@NonNull String apiEndpointProfiles, @NonNull User user)
            throws Exception {

        // A Request.Builder with no body set makes a GET. The profile endpoint string goes to
        // url() as given, with the user's access token as a bearer header.
        String responseBody = getResponseString(getResponse(new Request.Builder()
                .url(apiEndpointProfiles)
                .addHeader("Authorization", "Bearer " + user.accessToken)
                .build()));

        // The body must be a JSON object. Otherwise the JSONObject constructor throws
        // JSONException, which the wrapper logs and rethrows.
        JSONObject jsonObject = new JSONObject(responseBody);

        return new UserOnlineProfileParser()
                .parse(jsonObject);
    }

    /**
     * Unlike fetchUserOnlineProfile, this wrapper sends no credentials and returns a list built by
     * hand, not by a parser class.
     */
    @Deprecated
    @NonNull
    public List<UserOfflineInformation> fetchUserOfflineInformation(
            @NonNull String apiEndpointUserOfflineInformation
    ) throws Exception {

        try {
            return doFetchUserOfflineInformation(apiEndpointUserOfflineInformation);
        } catch (Exception exc) {
            logException(exc,"UserRao::fetchUserOfflineInformation");

            throw exc;
        }
    }

    @NonNull
    private List<UserOfflineInformation> doFetchUserOfflineInformation(
            @NonNull String apiEndpointUserOfflineInformation
    ) throws Exception {

        // Plain GET with no Authorization or origin header.
        String responseBody = getResponseString(getResponse(new Request.Builder()
                .url(Hal.safe(apiEndpointUserOfflineInformation))
                .build()));

        JSONObject jsonObject = new JSONObject(responseBody);

        // Each top-level key of the response becomes one entry, paired with the username inside
        // its value. For example, {"k1":{"username":"x"}} gives one UserOfflineInformation("k1",
        // "x"), and an empty object {} gives an empty list.
        List<UserOfflineInformation> list = new ArrayList<>();
        Iterator<String> iter = jsonObject.keys();
        while (iter.hasNext()) {
            String key = iter.next();

            // getJSONObject and getString throw if a value is not an object or has no username, so
            // a single bad entry fails the whole call instead of being skipped.
            JSONObject inner = jsonObject.getJSONObject(key);

            String username = inner.getString("username");

            list.add(new UserOfflineInformation(key, username));
        }

        return list;
    }

    @NonNull
    public UserOnlineProfile storeUserOnlineProfile(
            @NonNull String apiEndpointProfiles,
            @NonNull UserOnlineProfile userOnlineProfile,
            @NonNull User user
    ) throws Exception {
        try {
            return doStoreUserOnlineProfile(
                    apiEndpointProfiles,
                    userOnlineProfile,
                    user
            );
        } catch (Exception exc) {
            logException(exc,"UserRao::storeUserOnlineProfile");

            throw exc;
        }
    }

    @NonNull
    private UserOnlineProfile doStoreUserOnlineProfile(
            @NonNull String apiEndpointProfiles,
            @NonNull UserOnlineProfile userOnlineProfile,
            @NonNull User user
    ) throws Exception {
        // The profile id is appended directly to the endpoint with no separator. For example, an
        // endpoint ending in "profiles/" and id 42 give ".../profiles/42", so the endpoint must
        // already end with the separator.
        String responseBody = getResponseString(getResponse(new Request.Builder()
                .url(apiEndpointProfiles + userOnlineProfile.id)
                .addHeader("Authorization", "Bearer " + user.accessToken)
                .patch(RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        new SetUserOnlineProfile().getJsonString(userOnlineProfile)))
                .build()));

        JSONObject jsonObject = new JSONObject(responseBody);

        return new UserOnlineProfileParser()
                .parse(jsonObject);
    }

    @NonNull
    public UserOnlineProfile createUserOnlineProfile(
            @NonNull String apiEndpointProfiles,
            @NonNull User user,
            @NonNull String languageCode
    ) throws Exception {

        try {
            return doCreateUserOnlineProfile(
                    apiEndpointProfiles,
                    user,
                    languageCode
            );
        } catch (Exception exc) {
            logException(exc,"UserRao::createUserOnlineProfile");

            throw exc;
        }
    }

    @NonNull
    private UserOnlineProfile doCreateUserOnlineProfile(
            @NonNull String apiEndpointProfiles,
            @NonNull User user,
            @NonNull String languageCode
    ) throws Exception {
        // POST to the collection endpoint creates a profile. The payload comes from the language
        // code given to the CreateUserOnlineProfile constructor, which is why getJsonString
        // receives null.
        String responseBody = getResponseString(getResponse(new Request.Builder()
                .url(apiEndpointProfiles)
                .addHeader("Authorization", "Bearer " + user.accessToken)
                .post(RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        new CreateUserOnlineProfile(languageCode).getJsonString(null)))
                .build()));

        JSONObject jsonObject = new JSONObject(responseBody);

        return new UserOnlineProfileParser()
                .parse(jsonObject);
    }

    @NonNull
    public UserOnlineProfile visitSubject(
            @NonNull String apiEndpointVisitedSubject,
            @NonNull Subject subject,
            @NonNull User user
    ) throws Exception {
        try {
            return doVisitSubject(
                    apiEndpointVisitedSubject,
                    subject,
                    user
            );
        } catch (Exception exc) {
            logException(exc, "UserRao::visitSubject");

            throw exc;
        }
    }

    @NonNull
    private UserOnlineProfile doVisitSubject(
            @NonNull String apiEndpointVisitedSubject,
            @NonNull Subject subject,
            @NonNull User user
    )
            throws Exception {
        // Records a visit by POSTing the subject as serialized by VisitedSubject. The server
        // answers with the full profile, so the same UserOnlineProfileParser reads it.
        String responseBody = getResponseString(getResponse(new Request.Builder()
                .url(apiEndpointVisitedSubject)
                .addHeader("Authorization", "Bearer " + user.accessToken)
                .post(RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        new VisitedSubject().getJsonString(subject)))
                .build()));

        JSONObject jsonObject = new JSONObject(responseBody);

        return new UserOnlineProfileParser()
                .parse(jsonObject);
    }

    @NonNull
    public User registerAnonymous(
            @NonNull String apiEndpointAnonymousSignUp
    ) throws Exception {
        try {
            return doRegisterAnonymous(apiEndpointAnonymousSignUp);
        } catch (Exception exc) {
            logException(exc,"UserRao::registerAnonymous");

            throw exc;
        }
    }

    @NonNull
    private User doRegisterAnonymous(
        @NonNull String apiEndpointAnonymousSignUp
    ) throws Exception {
        // Anonymous sign-up sends only an origin header and an empty body with no media type.
        // OkHttp requires some body for POST, so a zero-length one is supplied.
        String responseBody = getResponseString(getResponse(new Request.Builder()
                .url(Hal.safe(apiEndpointAnonymousSignUp))
                .addHeader("origin", "https://languages.learning.example")
                .post(RequestBody.create(null, new byte[0]))
                .build()));

        JSONObject jsonObject = new JSONObject(responseBody);

        // Constructor order is id, username, email, type, access token, refresh token. Only email
        // is optional via Strings.optNullable; getString throws JSONException for any other
        // missing key.
        return new User(
                jsonObject.getString("userId"),
                jsonObject.getString("username"),
                Strings.optNullable(jsonObject, "email"),
                jsonObject.getString("userType"),
                jsonObject.getString("accessToken"),
                jsonObject.getString("refreshToken")
        );
    }

    @NonNull
    public User registerPersonal(
            @NonNull String apiEndpointSignUp,
            @NonNull RegistrableUser registrableUser
    ) throws Exception {
        try {
            return doRegisterPersonal(apiEndpointSignUp, registrableUser);
        } catch (Exception exc) {
            logException(exc,"UserRao::registerPersonal");
            // The SHORT mode set inside doRegisterPersonal is undone only on success, so this
            // reset keeps a failed call from leaving later requests on the 4-second client.
            setTimeoutMode(DEFAULT_MODE);

            throw exc;
        }
    }

    @NonNull
    private User doRegisterPersonal(
        @NonNull String apiEndpointSignUp,
        @NonNull RegistrableUser registrableUser
    ) throws Exception {

        Request request = new Request.Builder()
                .url(Hal.safe(apiEndpointSignUp))
                .addHeader("origin", "https://languages.learning.example")
                .post(RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        new RegisterPersonal().getJsonString(registrableUser)))
                .build();

        String responseBody;

        // Sign-up runs on the 4-second client, then goes back to the base client before the
        // response is parsed.
        setTimeoutMode(SHORT_MODE);

        responseBody = getResponseString(getResponse(request));

        setTimeoutMode(DEFAULT_MODE);

        JSONObject jsonObject = new JSONObject(responseBody);

        return new User(
                jsonObject.getString("userId"),
                jsonObject.getString("username"),
                Strings.opt(jsonObject, "email", Users.getEmail(jsonObject.getString("accessToken"))),
                jsonObject.getString("userType"),
                jsonObject.getString("accessToken"),
                jsonObject.getString("refreshToken")
        );
    }

    /*
        This function returns the same user object, modified.
     */
    @NonNull
    public User refreshToken(
            @NonNull String apiEndpointRefreshToken,
            @NonNull User user
    ) throws Exception {
        try {
            // The passed User is handed to the do-method, which overwrites fields on it.
            return doRefreshToken(apiEndpointRefreshToken, user);
        } catch (Exception exc) {
            logException(exc,"UserRao::refreshToken");

            throw exc;
        }
    }

    @NonNull
    private User doRefreshToken(
            @NonNull String apiEndpointRefreshToken,
            @NonNull User user
    ) throws Exception {

        String responseBody = getResponseString(getResponse(new Request.Builder()
                .url(Hal.safe(apiEndpointRefreshToken))
                .addHeader("origin", "https://languages.learning.example")
                .post(RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        new RefreshToken().getJsonString(user)))
                .build()));

        JSONObject jsonObject = new JSONObject(responseBody);

        // Only the two tokens are replaced. userId, username, email and type are left as they
        // were, and every holder of this User reference sees the new tokens.
        user.accessToken = jsonObject.getString("accessToken");
        user.refreshToken = jsonObject.getString("refreshToken");

        return user;
    }

    @NonNull
    public UserBatchResponse generateUsers(
            @NonNull String apiEndpointGenerateUsers,
            @NonNull User user,
            int count,
            @NonNull String organization
    ) throws Exception {
        try {
            return doGenerateUsers(apiEndpointGenerateUsers, user, count, organization);
        } catch (Exception exc) {
            logException(exc,"UserRao::generateUsers");
            // Resets the LONG mode that doGenerateUsers sets, for the same reason as in
            // registerPersonal.
            setTimeoutMode(DEFAULT_MODE);

            throw exc;
        }
    }

    @NonNull
    private UserBatchResponse doGenerateUsers(
            @NonNull String apiEndpointGenerateUsers,
            @NonNull User user,
            int count,
            @NonNull String organization
    ) throws Exception {

        Request request = new Request.Builder()
                .url(Hal.safe(apiEndpointGenerateUsers))
                .addHeader("Authorization", "Bearer " + user.accessToken)
                .post(RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        new GenerateUsers(count, organization).getJsonString(user)))
                .build();

        String responseBody;

        // Batch generation runs on the 30-second client, since the base client's timeouts may be
        // shorter than the server needs.
        setTimeoutMode(LONG_MODE);

        responseBody = getResponseString(getResponse(request));

        setTimeoutMode(DEFAULT_MODE);

        JSONObject jsonObject = new JSONObject(responseBody);

        // The response is read as a batch status by UserBatchResponseParser, the same parser
        // pollGeneratedUsers uses, so both calls return comparable results.
        return new UserBatchResponseParser()
                .parse(jsonObject);
    }

    @NonNull
    public UserBatchResponse pollGeneratedUsers(
            @NonNull String apiEndpointGenerateUsersBatch,
            @NonNull User user
    ) throws Exception {
        try {
            return doPollGeneratedUsers(apiEndpointGenerateUsersBatch, user);
        } catch (Exception exc) {
            logException(exc,"UserRao::pollGeneratedUsers");
            setTimeoutMode(DEFAULT_MODE);

            throw exc;
        }
    }

    @NonNull
    private UserBatchResponse doPollGeneratedUsers(
            @NonNull String apiEndpointGenerateUsersBatch,
            @NonNull User user
    ) throws Exception {

        // GET with the bearer token on the batch endpoint. It also uses LONG mode and is reset to
        // DEFAULT on both the success path and in the wrapper's catch.
        Request request = new Request.Builder()
                .url(Hal.safe(apiEndpointGenerateUsersBatch))
                .addHeader("Authorization", "Bearer " + user.accessToken)
                .build();

        String responseBody;

        setTimeoutMode(LONG_MODE);

        responseBody = getResponseString(getResponse(request));

        setTimeoutMode(DEFAULT_MODE);

        JSONObject jsonObject = new JSONObject(responseBody);

        return new UserBatchResponseParser()
                .parse(jsonObject);
    }

    @NonNull
    public String generateSecretCode(
            @NonNull String apiEndpointSecretCode,
            @NonNull User user
    ) throws Exception {
        try {
            return doGenerateSecretCode(apiEndpointSecretCode, user);
        } catch (Exception exc) {
            logException(exc,"UserRao::generateSecretCode");

            throw exc;
        }
    }

    @NonNull
    private String doGenerateSecretCode(
            @NonNull String apiEndpointGenerateSecretCode,
            @NonNull User user
    ) throws Exception {
        // POST whose body GenerateSecretKey builds without any argument object. The caller gets
        // back only the "code" string from the response.
        String responseBody = getResponseString(getResponse(new Request.Builder()
                .url(Hal.safe(apiEndpointGenerateSecretCode))
                .addHeader("Authorization", "Bearer " + user.accessToken)
                .post(RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        new GenerateSecretKey().getJsonString(null)))
                .build()));

        JSONObject jsonObject = new JSONObject(responseBody);

        return jsonObject.getString("code");
    }

    @NonNull
    public User loginAnonymous(
            @NonNull String apiEndpointAnonymousSignIn,
            @NonNull String userId,
            @NonNull String username
    ) throws Exception {
        try {
            // Only the tokens come from the server. The user id and username are the values the
            // caller passes in.
            return doLoginAnonymous(apiEndpointAnonymousSignIn, userId, username);
        } catch (Exception exc) {
            logException(exc,"UserRao::loginAnonymous");

            throw exc;
        }
    }

    @NonNull
    private User doLoginAnonymous(
            @NonNull String apiEndpointAnonymousSignIn,
            @NonNull String userId,
            @NonNull String username
    ) throws Exception {
        String responseBody = getResponseString(getResponse(new Request.Builder()
                .url(Hal.safe(apiEndpointAnonymousSignIn))
                .addHeader("origin", "https://languages.learning.example")
                .post(RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        new Login().getJsonString(new RegistrableUser(username, ""))))
                .build()));

        JSONObject jsonObject = new JSONObject(responseBody);

        // The type is fixed to "ANONYMOUS" and the email to null instead of being read from the
        // response.
        return new User(
                userId,
                username,
                null,
                "ANONYMOUS",
                jsonObject.getString("accessToken"),
                jsonObject.getString("refreshToken")
        );
    }

    @NonNull
    public User loginPersonal(
            @NonNull String apiEndpointSignIn,
            @NonNull RegistrableUser registrableUser
    ) throws Exception {
        try {
            // Overload for username and password credentials. The String overload below signs in
            // with an authentication key instead.
            return doLoginPersonal(apiEndpointSignIn, registrableUser);
        } catch (Exception exc) {
            logException(exc,"UserRao::loginPersonal");
            // Resets the SHORT mode set inside doLoginPersonal if the request or parsing fails.
            setTimeoutMode(DEFAULT_MODE);

            throw exc;
        }
    }

    @NonNull
    private User doLoginPersonal(
        @NonNull String apiEndpointSignIn,
        @NonNull RegistrableUser registrableUser
    ) throws Exception {

        Request request = new Request.Builder()
                .url(Hal.safe(apiEndpointSignIn))
                .addHeader("origin", "https://languages.learning.example")
                .post(RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        new Login().getJsonString(registrableUser)))
                .build();

        String responseBody;

        setTimeoutMode(SHORT_MODE);

        responseBody = getResponseString(getResponse(request));

        setTimeoutMode(DEFAULT_MODE);

        JSONObject jsonObject = new JSONObject(responseBody);

        return new User(
                jsonObject.getString("userId"),
                jsonObject.getString("username"),
                Strings.opt(jsonObject, "email", Users.getEmail(jsonObject.getString("accessToken"))),
                jsonObject.getString("userType"),
                jsonObject.getString("accessToken"),
                jsonObject.getString("refreshToken")
        );
    }

    @NonNull
    public User loginPersonal(
            @NonNull String apiEndpointSignIn,
            @NonNull String authenticationKey
    ) throws Exception {
        try {
            return doLoginPersonal(apiEndpointSignIn, authenticationKey);
        } catch (Exception exc) {
            logException(exc,"UserRao::loginPersonal");
            setTimeoutMode(DEFAULT_MODE);

            throw exc;
        }
    }

    @NonNull
    private User doLoginPersonal(
            @NonNull String apiEndpointSignIn,
            @NonNull String authenticationKey
    ) throws Exception {

        Request request = new Request.Builder()
                .url(Hal.safe(apiEndpointSignIn))
                .addHeader("origin", "https://languages.learning.example")
                .post(RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        new LoginAuthenticationKey().getJsonString(new AuthenticationKey(authenticationKey))))
                .build();

        String responseBody;

        setTimeoutMode(SHORT_MODE);

        responseBody = getResponseString(getResponse(request));

        // Here the body is parsed before the mode reset, so a malformed response leaves SHORT mode
        // in place until the wrapper's catch restores DEFAULT.
        JSONObject jsonObject = new JSONObject(responseBody);

        setTimeoutMode(DEFAULT_MODE);

        return new User(
                jsonObject.getString("userId"),
                jsonObject.getString("username"),
                Strings.opt(jsonObject, "email", Users.getEmail(jsonObject.getString("accessToken"))),
                jsonObject.getString("userType"),
                jsonObject.getString("accessToken"),
                jsonObject.getString("refreshToken")
        );
    }

    @NonNull
    public User loginPersonalSecretCode(
            @NonNull String apiEndpointSignInSecretCode,
            @NonNull String secretCode
    ) throws Exception {
        try {
            // Sign-in by secret code. The response supplies only an access token, from which the
            // User is rebuilt.
            return doLoginPersonalSecretCode(apiEndpointSignInSecretCode, secretCode);
        } catch (Exception exc) {
            logException(exc,"UserRao::loginPersonalSecretCode");
            setTimeoutMode(DEFAULT_MODE);

            throw exc;
        }
    }

    @NonNull
    private User doLoginPersonalSecretCode(
            @NonNull String apiEndpointSignInSecretCode,
            @NonNull String secretCode
    ) throws Exception {

        Request request = new Request.Builder()
                .url(Hal.safe(apiEndpointSignInSecretCode))
                .addHeader("origin", "https://languages.learning.example")
                .post(RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        new SecretCode().getJsonString(new AuthenticationKey(secretCode))))
                .build();

        String responseBody;

        setTimeoutMode(SHORT_MODE);

        responseBody = getResponseString(getResponse(request));

        JSONObject jsonObject = new JSONObject(responseBody);

        setTimeoutMode(DEFAULT_MODE);

        // A missing accessToken makes getString throw, and the wrapper then resets the mode and
        // rethrows.
        String accessToken = jsonObject.getString("accessToken");

        // Id, username and email are all derived from the access token by the Users helpers, the
        // type is fixed to "SIGNED_UP", and the refresh token is null because this response
        // provides none.
        return new User(
                Users.getUserId(accessToken),
                Users.getUserName(accessToken),
                Users.getEmail(accessToken),
                "SIGNED_UP",
                accessToken,
                null
        );
    }

    @NonNull
    public User activateTeacher(
            @NonNull String apiEndpointSignIn,
            @NonNull String secretCode,
            @NonNull User currentUser
    ) throws Exception {
        try {
            // Redeems a secret code on behalf of an already signed-in user and returns a new User.
            // currentUser itself is not modified.
            return doActivateTeacher(apiEndpointSignIn, secretCode, currentUser);
        } catch (Exception exc) {
            logException(exc,"UserRao::activateTeacher");
            setTimeoutMode(DEFAULT_MODE);

            throw exc;
        }
    }

    @NonNull
    private User doActivateTeacher(
            @NonNull String apiEndpointSignIn,
            @NonNull String secretCode,
            @NonNull User currentUser
    ) throws Exception {

        Request request = new Request.Builder()
                .url(Hal.safe(apiEndpointSignIn))
                .addHeader("origin", "https://languages.learning.example")
                .addHeader("Authorization", "Bearer " + currentUser.accessToken)
                .post(RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        new SecretCode().getJsonString(new AuthenticationKey(secretCode))))
                .build();

        String responseBody;

        setTimeoutMode(SHORT_MODE);

        responseBody = getResponseString(getResponse(request));

        JSONObject jsonObject = new JSONObject(responseBody);

        setTimeoutMode(DEFAULT_MODE);

        // As in doLoginPersonalSecretCode, identity is read from the new access token. The refresh
        // token is carried over from currentUser because the response supplies none.
        String accessToken = jsonObject.getString("accessToken");

        return new User(
                Users.getUserId(accessToken),
                Users.getUserName(accessToken),
                Users.getEmail(accessToken),
                "SIGNED_UP",
                accessToken,
                currentUser.refreshToken
        );
    }

    public boolean setPassword(
            @NonNull String apiEndpointSetPassword,
            @NonNull String password,
            @NonNull String token
    ) throws Exception {
        try {
            // Returns true on success. Any failure is thrown rather than returned as false.
            return doSetPassword(apiEndpointSetPassword, password, token);
        } catch (Exception exc) {
            logException(exc,"UserRao::setPassword");

            throw exc;
        }
    }

    private boolean doSetPassword(
            @NonNull String apiEndpointSetPassword,
            @NonNull String password,
            @NonNull String token
    ) throws Exception {

        Request request = new Request.Builder()
                .url(Hal.safe(apiEndpointSetPassword))
                .put(RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        new SetPassword().getJsonString(new RegistrableUser(token, null, password))))
                .build();

        // Both calls select DEFAULT, so this method never leaves the base client, and its wrapper
        // needs no reset.
        setTimeoutMode(DEFAULT_MODE);

        // The body is read but ignored. Reaching the next line means getResponse and
        // getResponseString did not throw.
        getResponseString(getResponse(request));

        setTimeoutMode(DEFAULT_MODE);

        return true;
    }

    public boolean usernameAvailable(
            @NonNull String apiEndpointUsernameRegistered
    ) throws Exception {
        try {
            // Delegates to doUsernameRegistered, so the boolean is whatever that GET returns, read
            // as shown there.
            return doUsernameRegistered(apiEndpointUsernameRegistered);
        } catch (Exception exc) {
            logException(exc,"UserRao::usernameAvailable");

            throw exc;
        }
    }

    private boolean doUsernameRegistered(
            @NonNull String apiEndpointUsernameRegistered
    ) throws Exception {

        Request request = new Request.Builder()
                .url(Hal.safe(apiEndpointUsernameRegistered))
                .build();

        String responseBody = getResponseString(getResponse(request));

        // Only the exact four-character body true gives true. Bodies such as "True", "true\n" or a
        // quoted "\"true\"" all give false, as does an empty body.
        return responseBody.equals("true");
    }

    public boolean emailAvailable(
            @NonNull String apiEndpointEmailRegistered
    ) throws Exception {
        try {
            // Same pattern as usernameAvailable: a GET whose result is true only when the body is
            // exactly true.
            return doEmailRegistered(apiEndpointEmailRegistered);
        } catch (Exception exc) {
            logException(exc,"UserRao::emailAvailable");

            throw exc;
        }
    }

    private boolean doEmailRegistered(
            @NonNull String apiEndpointEmailRegistered
    ) throws Exception {

        Request request = new Request.Builder()
                .url(Hal.safe(apiEndpointEmailRegistered))
                .build();

        String responseBody = getResponseString(getResponse(request));

        return responseBody.equals("true");
    }

    @NonNull
    public UserDeleteStatus deleteRequest(
            @NonNull String apiEndpointUserDelete,
            @NonNull User user
    ) {
        try {
            // Declares no checked exception. Any failure is logged and turned into
            // UserDeleteStatus.undefined for this user id, so callers must check the status
            // instead of catching.
            return doDeleteRequest(apiEndpointUserDelete, user);
        } catch (Exception exc) {
            logException(exc,"UserRao::deleteRequest");

            return UserDeleteStatus.undefined(user.userId);
        }
    }

    @NonNull
    private UserDeleteStatus doDeleteRequest(
            @NonNull String apiEndpointDeleteRequest,
            @NonNull User user
    ) throws Exception {

        // POST of the user as serialized by DeleteUserRequest, authorized with the user's access
        // token.
        String responseBody = getResponseString(getResponse(new Request.Builder()
                .url(Hal.safe(apiEndpointDeleteRequest))
                .addHeader("Authorization", "Bearer " + user.accessToken)
                .post(RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        new DeleteUserRequest().getJsonString(user)))
                .build()));

        JSONObject jsonObject = new JSONObject(responseBody);

        // The parser receives the user id up front, so the status it builds is tied to this user
        // whatever the response contains.
        return new UserDeleteRequestParser(user.userId)
                .parse(jsonObject);
    }

    @NonNull
    public UserDeleteStatus cancelDeleteRequest(
            @NonNull String apiEndpointUserDelete,
            @NonNull User user
    ) {
        try {
            // Same no-throw contract as deleteRequest. Any failure yields an undefined status for
            // the user id.
            return doCancelDeleteRequest(apiEndpointUserDelete, user);
        } catch (Exception exc) {
            logException(exc,"UserRao::cancelDeleteRequest");

            return UserDeleteStatus.undefined(user.userId);
        }
    }

    @NonNull
    private UserDeleteStatus doCancelDeleteRequest(
            @NonNull String apiEndpointDeleteRequest,
            @NonNull User user
    ) throws Exception {

        // Same endpoint shape and headers as doDeleteRequest. Only the transformer and the parser
        // differ.
        String responseBody = getResponseString(getResponse(new Request.Builder()
                .url(Hal.safe(apiEndpointDeleteRequest))
                .addHeader("Authorization", "Bearer " + user.accessToken)
                .post(RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        new CancelDeleteUserRequest().getJsonString(user)))
                .build()));

        JSONObject jsonObject = new JSONObject(responseBody);

        return new UserCancelDeleteRequestParser(user.userId)
                .parse(jsonObject);
    }

    @NonNull
    public UserDeleteStatus deleteStatus(
            @NonNull String apiEndpointUserDelete,
            @NonNull User user
    ) {
        try {
            // Same no-throw contract as the other two delete calls, returning an undefined status
            // on failure.
            return doDeleteStatus(apiEndpointUserDelete, user);
        } catch (Exception exc) {
            logException(exc,"UserRao::deleteStatus");

            return UserDeleteStatus.undefined(user.userId);
        }
    }

    @NonNull
    private UserDeleteStatus doDeleteStatus(
            @NonNull String apiEndpointDeleteRequest,
            @NonNull User user
    ) throws Exception {

        // Status is queried with a POST whose body DeleteUserStatus builds from the user, not with
        // a GET.
        String responseBody = getResponseString(getResponse(new Request.Builder()
                .url(Hal.safe(apiEndpointDeleteRequest))
                .addHeader("Authorization", "Bearer " + user.accessToken)
                .post(RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        new DeleteUserStatus().getJsonString(user)))
                .build()));

        JSONObject jsonObject = new JSONObject(responseBody);

        return new UserDeleteStatusParser(user.userId)
                .parse(jsonObject);
    }

    @NonNull
    public User updateUsername(
            @NonNull String apiEndpointUser,
            @NonNull User user,
            @NonNull RegistrableUser registrableUser
    ) throws Exception {
        try {
            return doUpdateUsername(apiEndpointUser, user, registrableUser);
        } catch (Exception exc) {
            logException(exc,"UserRao::updateUsername");

            throw exc;
        }
    }

    @NonNull
    private User doUpdateUsername(
            @NonNull String apiEndpointUser,
            @NonNull User user,
            @NonNull RegistrableUser registrableUser
    ) throws Exception {

        // The new name travels in the PUT body built by UpdateUsername from registrableUser. The
        // current user's token authorizes the change.
        String responseBody = getResponseString(getResponse(new Request.Builder()
                .url(Hal.safe(apiEndpointUser))
                .addHeader("Authorization", "Bearer " + user.accessToken)
                .put(RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        new UpdateUsername().getJsonString(registrableUser)))
                .build()));

        JSONObject jsonObject = new JSONObject(responseBody);

        // The username and both tokens are overwritten on the passed User, because the server
        // issues new tokens with the change. Email and type are untouched.
        user.username = jsonObject.getString("username");
        user.accessToken = jsonObject.getString("accessToken");
        user.refreshToken = jsonObject.getString("refreshToken");

        return user;
    }

    @NonNull
    public User updateEmail(
            @NonNull String apiEndpointUser,
            @NonNull User user,
            @NonNull RegistrableUser registrableUser
    ) throws Exception {
        try {
            return doUpdateEmail(apiEndpointUser, user, registrableUser);
        } catch (Exception exc) {
            logException(exc,"UserRao::updateEmail");

            throw exc;
        }
    }

    @NonNull
    private User doUpdateEmail(
            @NonNull String apiEndpointUser,
            @NonNull User user,
            @NonNull RegistrableUser registrableUser
    ) throws Exception {

        String responseBody = getResponseString(getResponse(new Request.Builder()
                .url(Hal.safe(apiEndpointUser))
                .addHeader("Authorization", "Bearer " + user.accessToken)
                .put(RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        new UpdateEmail().getJsonString(registrableUser)))
                .build()));

        JSONObject jsonObject = new JSONObject(responseBody);

        // getString throws if the response has no email. In that case the User keeps its old
        // values, because this is the first assignment.
        user.email = jsonObject.getString("email");
        user.accessToken = jsonObject.getString("accessToken");
        user.refreshToken = jsonObject.getString("refreshToken");

        return user;
    }

    @NonNull
    public User updatePassword(
            @NonNull String apiEndpointUser,
            @NonNull User user,
            @NonNull UpdatePassword updatePassword
    ) throws Exception {
        try {
            return doUpdatePassword(apiEndpointUser, user, updatePassword);
        } catch (Exception exc) {
            logException(exc,"UserRao::updatePassword");

            throw exc;
        }
    }

    @NonNull
    private User doUpdatePassword(
            @NonNull String apiEndpointUser,
            @NonNull User user,
            @NonNull UpdatePassword updatePassword
    ) throws Exception {

        String responseBody = getResponseString(getResponse(new Request.Builder()
                .url(Hal.safe(apiEndpointUser))
                .addHeader("Authorization", "Bearer " + user.accessToken)
                .put(RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        new de.dortevo.university.mobile.languageapplication.api.transformer.UpdatePassword().getJsonString(updatePassword)))
                .build()));

        JSONObject jsonObject = new JSONObject(responseBody);

        // Only the tokens change on the passed User. The password itself is never stored on it.
        user.accessToken = jsonObject.getString("accessToken");
        user.refreshToken = jsonObject.getString("refreshToken");

        return user;
    }

    @NonNull
    public String sendEmailPasswordRecoveryCode(
            @NonNull String apiEndpointEmailCode,
            @NonNull String username,
            @NonNull String recoveryLink
    ) throws Exception {
        try {
            // Sends the recovery request without credentials and returns the "email" string from
            // the response.
            return doSendEmailPasswordRecoverCode(apiEndpointEmailCode,username,recoveryLink);
        } catch (Exception exc) {
            logException(exc,"UserRao::sendEmailRecoveryCode");
            throw exc;
        }

    }

    @NonNull
    private String doSendEmailPasswordRecoverCode(
            @NonNull String apiEndpointEmailCode,
            @NonNull String username,
            @NonNull String recoveryLink
    ) throws Exception {

        // The body comes entirely from the username and link given to the GenerateEmailRecoveryRq
        // constructor, so getJsonString receives null.
        String responseBody = getResponseString(getResponse(new Request.Builder()
                .url(Hal.safe(apiEndpointEmailCode))
                .post(RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        new GenerateEmailRecoveryRq(username, recoveryLink).getJsonString(null)))
                .build()));

        JSONObject jsonObject = new JSONObject(responseBody);

        return jsonObject.getString("email");
    }

    @NonNull
    public String setNewPassword(
            @NonNull String apiEndpointChangePassword,
            @NonNull String password,
            @NonNull String code
    ) throws Exception {
        try {
            // Completes a password reset with the code instead of an access token and returns the
            // server's response as text.
            return doSetNewPassword(apiEndpointChangePassword, password, code);
        } catch (Exception exc) {
            logException(exc,"UserRao::setNewPassword");
            throw exc;
        }

    }

    @NonNull
    private String doSetNewPassword(
            @NonNull String apiEndpointChangePassword,
            @NonNull String password,
            @NonNull String code
    ) throws Exception {

        String responseBody = getResponseString(getResponse(new Request.Builder()
                .url(Hal.safe(apiEndpointChangePassword))
                .post(RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        new SetNewPasswordRq(password, code).getJsonString(null)))
                .build()));

        JSONObject jsonObject = new JSONObject(responseBody);

        // Returns the parsed object serialized again, not the raw body. The response must
        // therefore be a JSON object, or the constructor above throws.
        return jsonObject.toString();
    }

    @Override
    protected OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /**
     * Switches the client used by later requests. For example, from DEFAULT, setTimeoutMode(2)
     * builds a client with 4000 ms connect, write and read timeouts, and a later setTimeoutMode(1)
     * puts back the base client from super.getOkHttpClient().
     */
    private void setTimeoutMode(int mode) {

        // Nothing is rebuilt when the requested mode equals the current one. Each real change to
        // SHORT or LONG builds a new client, so every login pays for one build.
        if (this.timeoutMode != mode) {
            if (mode == SHORT_MODE) {
                okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(4000, TimeUnit.MILLISECONDS)
                        .writeTimeout(4000, TimeUnit.MILLISECONDS)
                        .readTimeout(4000, TimeUnit.MILLISECONDS)
                        .build();
            } else if (mode == LONG_MODE) {
                okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(30000, TimeUnit.MILLISECONDS)
                        .writeTimeout(30000, TimeUnit.MILLISECONDS)
                        .readTimeout(30000, TimeUnit.MILLISECONDS)
                        .build();
            } else {
                // Handles DEFAULT and any other value that is neither 2 nor 3, falling back to the
                // base client.
                okHttpClient = super.getOkHttpClient();
            }
        }

        // Recorded after the branch so that the next call can detect whether the mode changed.
        this.timeoutMode = mode;
    }
}
