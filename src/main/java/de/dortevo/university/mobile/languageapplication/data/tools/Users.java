/*
 * Helpers around the app's User entity and its access token: they build placeholder anonymous
 * users, sort users by type and by marker ids, and read claims out of the token. parseJWT is the
 * single decoding step. getExpirationDate, getUserId, getUserName and getEmail call it on a raw
 * token, and getRoles calls it on a signed-up user's token, with the role checks built on
 * getRoles. Each reader turns any failure into null or an empty list instead of throwing. The two
 * status lists decide which delete or cancel-delete request a given status allows.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

import de.dortevo.university.mobile.languageapplication.data.entity.User;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Header;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.Jwts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public final class Users {

    public static final String DELETE_STATUS_UNDEFINED = "UNDEFINED";
    public static final String DELETE_STATUS_IN_PROGRESS = "IN_PROGRESS";
    public static final String DELETE_STATUS_WAITING = "WAITING";
    public static final String DELETE_STATUS_DONE = "DONE";
    public static final String DELETE_STATUS_FAILED = "FAILED";
    public static final String DELETE_STATUS_CANCELLED = "CANCELLED";

    /**
     * Statuses from which a new delete request may be made; DONE, IN_PROGRESS and WAITING are not
     * in it.
     */
    public static final List<String> DELETE_STATUS_TO_ALLOW_DELETE_REQUEST = Arrays.asList(
            DELETE_STATUS_UNDEFINED,
            DELETE_STATUS_FAILED,
            DELETE_STATUS_CANCELLED
    );

    /**
     * Statuses from which a pending delete can be cancelled; DONE is in neither list, so a
     * finished delete allows neither request.
     */
    public static final List<String> DELETE_STATUS_TO_ALLOW_CANCEL_DELETE_REQUEST = Arrays.asList(
            DELETE_STATUS_IN_PROGRESS,
            DELETE_STATUS_WAITING
    );

    /**
     * Passed to the parser as allowed clock skew in seconds: 648000 seconds is 7.5 days, so a
     * token whose exp passed less than that long ago still parses.
     */
    public static long JWTS_EXPIRE_TIMEOUT = 648000L;

    private Users() {}

    /**
     * Placeholder anonymous user with empty token strings; isFake tests userId and username for
     * the same FAKE marker passed here.
     */
    public static User fakeAnonymous() {
        return new User("FAKE", "FAKE", "FAKE", "ANONYMOUS", "", "", false);
    }

    public static User generatedAnonymous() {
        return new User("GENERATED", "GENERATED", "GENERATED", "ANONYMOUS", "GENERATED_ACCESS_TOKEN", "GENERATED_REFRESH_TOKEN", false);
    }

    /**
     * A null user is neither anonymous nor signed up, so both checks return false for it.
     */
    public static boolean isAnonymous(final User user) {
        return user != null && "ANONYMOUS".equals(user.userType);
    }

    public static boolean isSignedUp(final User user) {
        return user != null && "SIGNED_UP".equals(user.userType);
    }

    public static boolean isFake(final User user) {
        return (user != null && "FAKE".equals(user.userId) && "FAKE".equals(user.username));
    }

    public static boolean isGenerated(final User user) {
        return (user != null && "GENERATED".equals(user.userId) && "GENERATED".equals(user.username));
    }

    /**
     * Role checks are exact string matches on getRoles, so they are false for null users,
     * anonymous users and tokens that fail to parse.
     */
    public static boolean isTeacher(final User user) {
        return getRoles(user).indexOf("TEACHER") != -1;
    }

    public static boolean isEditor(final User user) {
        return getRoles(user).indexOf("CONTENT_SERVICE.statuses_visibility_role") != -1;
    }

    public static boolean isQA(final User user) {
        return getRoles(user).indexOf("CONTENT_SERVICE.qa_statuses_visibility_role") != -1;
    }

    public static boolean canAccessUnpublishedContent(final User user) {
        return isEditor(user) || isQA(user);
    }

    public static Jwt<Header, Claims> parseJWT(final String accessToken) {
        try {
            // A JWT has three dot-separated parts; any other count returns null before parsing.
            String[] splitToken = accessToken.split("\\.");
            if (splitToken.length != 3) {
                return null;
            }

            // Keeps header and payload and leaves the third part empty, giving the header.payload.
            // form that is then parsed as an unsigned claims token.
            String unsignedToken = splitToken[0] + "." + splitToken[1] + ".";
            return Jwts.parser()
                    .setAllowedClockSkewSeconds(JWTS_EXPIRE_TIMEOUT)
                    .parseClaimsJwt(unsignedToken);
        } catch (Exception e) {
            // Any failure, including a null token, an exp older than the skew allows or malformed
            // content, yields null.
            return null;
        }
    }

    public static Date getExpirationDate(final String accessToken) {
        try {
            Jwt<Header, Claims> jwt = parseJWT(accessToken);

            // exp is in seconds and Date takes milliseconds, so exp 60 becomes 60000 ms; a null
            // jwt, a missing exp (which reads as "null") or a non-numeric value throws and returns
            // null.
            return new Date(Long.parseLong(String.valueOf(jwt.getBody().get("exp"))) * 1000);
        } catch (Exception e) {
            return null;
        }
    }

    public static List<String> getRoles(final User user) {
        // Starts empty and is returned as it is when the user is not signed up or any step below
        // throws.
        List<String> fakeList = new ArrayList<>();
        if (isSignedUp(user)) {
            try {
                Claims claims = Users.parseJWT(user.accessToken).getBody();
                // realm_access must be a map whose roles entry is a list of role names; a missing
                // claim, a claim of another map type or a missing roles list throws and leaves the
                // list empty.
                LinkedHashMap<String, List<String>> realmAccess = (LinkedHashMap<String, List<String>>) claims.get("realm_access");
                List<String> roles = realmAccess.get("roles");
                fakeList.addAll(roles);
            } catch (Exception e) {
                return fakeList;
            }
        }
        return fakeList;
    }

    public static String getUserId(final String accessToken) {
        try {
            // A null result from parseJWT makes getBody throw, which is caught and returned as
            // null; the same holds for a claim that is not a String.
            Claims claims = Users.parseJWT(accessToken).getBody();
            return (String) claims.get("sub");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getUserName(final String accessToken) {
        try {
            Claims claims = Users.parseJWT(accessToken).getBody();
            return (String) claims.get("preferred_username");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getEmail(final String accessToken) {
        try {
            Claims claims = Users.parseJWT(accessToken).getBody();
            return (String) claims.get("email");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * For example, FAILED allows a new request, WAITING does not, and null always gives false.
     */
    public static boolean canMakeDeleteRequest(String deleteStatus) {
        return deleteStatus != null && DELETE_STATUS_TO_ALLOW_DELETE_REQUEST.contains(deleteStatus);
    }

    public static boolean canMakeCancelDeleteRequest(String deleteStatus) {
        return deleteStatus != null && DELETE_STATUS_TO_ALLOW_CANCEL_DELETE_REQUEST.contains(deleteStatus);
    }
}
