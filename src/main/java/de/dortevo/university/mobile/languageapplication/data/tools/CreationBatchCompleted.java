/*
 * Converts a teacher's complete groups to and from JSON, and builds the name-only summaries shown
 * before a hand-over. toJson writes one object per CreationBatchComplete, turning each list into
 * an array through toJsonArray, or toJsonArrays for lists of lists, with one private toJson
 * overload per entity. fromJsonList(array, creator) reads the same keys back through fromJsonArray
 * and fromJsonArrays, using one lambda per entity. toSummary reduces each batch to its display
 * fields and user names, toJsonSummary writes those, and fromJsonList(array) reads them back. Each
 * writer's key names must stay identical to its reader's, and dates travel as epoch milliseconds.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatch;
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatchComplete;
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatchSummary;
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatchUser;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgressFailed;
import de.dortevo.university.mobile.languageapplication.data.entity.Nickname;
import de.dortevo.university.mobile.languageapplication.data.entity.Score;
import de.dortevo.university.mobile.languageapplication.data.entity.ScoreLog;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatar;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOfflineAuthentication;
import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON form in which a teacher's groups (creation batches with their users, offline
 * authentication, money, nicknames, avatars, scores and progress) are handed to another teacher,
 * and the short summary shown before the hand-over.
 */
public final class CreationBatchCompleted {

    private CreationBatchCompleted() {
    }

    /**
     * Any JSONException is rethrown unchecked, so callers need no try block; one cause is a NaN or
     * infinite double, such as a money or score value, which org.json refuses to put.
     */
    public static String toJson(final List<CreationBatchComplete> completes) {
        final JSONArray array = new JSONArray();
        try {
            for (final CreationBatchComplete complete : completes) {
                // These keys are the ones fromJsonList reads. Renaming one on this side alone
                // makes the reader throw for a list key, since it uses getJSONArray, and read null
                // for pdf.
                array.put(new JSONObject()
                        .put("creationBatch", toJson(complete.creationBatch))
                        .put("creationBatchUsers", toJsonArray(complete.creationBatchUsers, CreationBatchCompleted::toJson))
                        .put("users", toJsonArray(complete.users, CreationBatchCompleted::toJson))
                        .put("userOfflineAuthentications", toJsonArray(complete.userOfflineAuthentications, CreationBatchCompleted::toJson))
                        .put("virtualMoney", toJsonArray(complete.virtualMoney, CreationBatchCompleted::toJson))
                        .put("nicknames", toJsonArray(complete.nicknames, CreationBatchCompleted::toJson))
                        .put("userAvatars", toJsonArray(complete.userAvatars, CreationBatchCompleted::toJson))
                        .put("scores", toJsonArrays(complete.scores, CreationBatchCompleted::toJson))
                        .put("scoreLogs", toJsonArrays(complete.scoreLogs, CreationBatchCompleted::toJson))
                        .put("lrsProgress", toJsonArrays(complete.lrsProgress, CreationBatchCompleted::toJson))
                        .put("lrsProgressFailed", toJsonArrays(complete.lrsProgressFailed, CreationBatchCompleted::toJson))
                        .put("pdf", complete.pdf));
            }
        } catch (JSONException e) {
            // The original JSONException is kept as the cause.
            throw new IllegalStateException(e);
        }
        // The array is returned as compact text; an empty input list gives an empty JSON array.
        return array.toString();
    }

    /**
     * One summary per batch; a user is shown by nickname, or by username when it has none.
     */
    public static List<CreationBatchSummary> toSummary(final List<CreationBatchComplete> completes) {
        // Summaries follow the order of completes, and the users within each follow the order of
        // complete.users.
        final List<CreationBatchSummary> summaries = new ArrayList<>();
        for (final CreationBatchComplete complete : completes) {
            final List<CreationBatchSummary.User> users = new ArrayList<>();
            for (final User user : complete.users) {
                String name = user.username;
                // Every nickname is checked without stopping, so when one user has several
                // non-null nicknames the last one wins: nicknames A then B for user u make u show
                // as B. Nicknames with a null userId or null text are skipped.
                for (final Nickname nickname : complete.nicknames) {
                    if (nickname.userId != null && nickname.userId.equals(user.userId) && nickname.nickname != null) {
                        name = nickname.nickname;
                    }
                }
                users.add(new CreationBatchSummary.User(name));
            }
            // Only the batch's key, label, color, icon and createdAt are kept; its id, creator and
            // updatedAt are dropped from the summary.
            final CreationBatch batch = complete.creationBatch;
            summaries.add(new CreationBatchSummary(batch.key, batch.label, batch.color, batch.icon, batch.createdAt, users));
        }
        return summaries;
    }

    /**
     * Reuses toSummary, so names are chosen by the same nickname rule. A null name, label or date
     * is left out by org.json's put and comes back as null in fromJsonList(array).
     */
    public static String toJsonSummary(final List<CreationBatchComplete> completes) {
        final JSONArray array = new JSONArray();
        try {
            // createdAt is written as epoch milliseconds through time.
            for (final CreationBatchSummary summary : toSummary(completes)) {
                final JSONArray users = new JSONArray();
                for (final CreationBatchSummary.User user : summary.users) {
                    users.put(new JSONObject().put("name", user.name));
                }
                array.put(new JSONObject()
                        .put("key", summary.key)
                        .put("label", summary.label)
                        .put("color", summary.color)
                        .put("icon", summary.icon)
                        .put("createdAt", time(summary.createdAt))
                        .put("users", users));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array.toString();
    }

    /**
     * Reads the summary written by toJsonSummary.
     */
    public static List<CreationBatchSummary> fromJsonList(final JSONArray array) throws JSONException {
        // Each entry must have a users array or getJSONArray throws; every other field may be
        // absent or null and becomes null, because the opt helpers treat both cases the same.
        final List<CreationBatchSummary> summaries = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            final JSONObject object = array.getJSONObject(i);
            final JSONArray usersArray = object.getJSONArray("users");
            final List<CreationBatchSummary.User> users = new ArrayList<>();
            for (int j = 0; j < usersArray.length(); j++) {
                // getJSONObject throws if a users entry is not an object.
                users.add(new CreationBatchSummary.User(optString(usersArray.getJSONObject(j), "name")));
            }
            summaries.add(new CreationBatchSummary(
                    optString(object, "key"),
                    optString(object, "label"),
                    optInteger(object, "color"),
                    optString(object, "icon"),
                    optDate(object, "createdAt"),
                    users));
        }
        return summaries;
    }

    /**
     * Reads the batches written by toJson. The receiving teacher becomes the creator of each batch.
     */
    public static List<CreationBatchComplete> fromJsonList(final JSONArray array, final User creator) throws JSONException {
        // Batches and their inner lists are rebuilt in the order they were written.
        final List<CreationBatchComplete> completes = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            final JSONObject object = array.getJSONObject(i);
            // creationBatch and every list key are required; a missing one throws JSONException
            // rather than giving an empty list.
            final JSONObject batch = object.getJSONObject("creationBatch");

            // Primitive fields such as id and creationBatchId are read with getLong and must be
            // present, while string fields fall back to null through optString.
            final List<CreationBatchUser> creationBatchUsers = fromJsonArray(object.getJSONArray("creationBatchUsers"),
                    o -> new CreationBatchUser(o.getLong("id"), o.getLong("creationBatchId"), optString(o, "userId"), optString(o, "qrCode")));
            final List<User> users = fromJsonArray(object.getJSONArray("users"),
                    o -> new User(optString(o, "userId"), optString(o, "username"), optString(o, "email"), optString(o, "userType"),
                            optString(o, "accessToken"), optString(o, "refreshToken"), o.getBoolean("active")));
            final List<UserOfflineAuthentication> authentications = fromJsonArray(object.getJSONArray("userOfflineAuthentications"),
                    o -> new UserOfflineAuthentication(optString(o, "userId"), optString(o, "password"),
                            optString(o, "authenticationKey"), optString(o, "secretCode")));
            final List<VirtualMoney> virtualMoney = fromJsonArray(object.getJSONArray("virtualMoney"),
                    o -> new VirtualMoney(optString(o, "userId"), o.getDouble("value")));
            final List<Nickname> nicknames = fromJsonArray(object.getJSONArray("nicknames"),
                    o -> new Nickname(optString(o, "userId"), optString(o, "nickname")));
            final List<UserAvatar.Plain> userAvatars = fromJsonArray(object.getJSONArray("userAvatars"),
                    o -> new UserAvatar.Plain(optString(o, "userId"), o.getLong("avatarBody"), o.getLong("miniAvatarBody"),
                            o.getLong("roomBody"), o.getLong("avatarRepresentation"), o.getLong("miniAvatarRepresentation"),
                            o.getLong("roomRepresentation"), longs(o.getJSONArray("dressed")), longs(o.getJSONArray("purchased"))));
            // Scores, score logs and both kinds of progress arrive as arrays of arrays, which
            // keeps the inner grouping written by toJsonArrays.
            final List<List<Score>> scores = fromJsonArrays(object.getJSONArray("scores"),
                    o -> new Score(o.getLong("id"), optString(o, "userId"), o.getLong("contentUnitId"), o.getDouble("value"), o.getInt("calculated")));
            final List<List<ScoreLog>> scoreLogs = fromJsonArrays(object.getJSONArray("scoreLogs"),
                    o -> new ScoreLog(o.getLong("id"), optString(o, "userId"), o.getLong("contentUnitId"), o.getDouble("value"),
                            o.getInt("calculated"), optDate(o, "updatedAt")));
            final List<List<LrsProgress>> lrsProgress = fromJsonArrays(object.getJSONArray("lrsProgress"),
                    o -> new LrsProgress(o.getLong("id"), optString(o, "userId"), optString(o, "method"), optString(o, "headers"),
                            optString(o, "url"), optString(o, "body"), optDate(o, "updatedAt")));
            final List<List<LrsProgressFailed>> lrsProgressFailed = fromJsonArrays(object.getJSONArray("lrsProgressFailed"),
                    o -> new LrsProgressFailed(o.getLong("id"), optString(o, "userId"), optString(o, "method"), optString(o, "headers"),
                            optString(o, "url"), optString(o, "body"), optString(o, "error"), optDate(o, "updatedAt"), optDate(o, "failedAt")));

            // The creatorId written by toJson is never read: creator.userId replaces it, so
            // creator must not be null. The batch id, key and dates are taken over as written.
            completes.add(new CreationBatchComplete(
                    new CreationBatch(
                            batch.getLong("id"),
                            optString(batch, "key"),
                            optString(batch, "label"),
                            creator.userId,
                            optInteger(batch, "color"),
                            optString(batch, "icon"),
                            optDate(batch, "createdAt"),
                            optDate(batch, "updatedAt")),
                    creationBatchUsers,
                    users,
                    authentications,
                    virtualMoney,
                    nicknames,
                    userAvatars,
                    scores,
                    scoreLogs,
                    lrsProgress,
                    lrsProgressFailed,
                    optString(object, "pdf")));
        }
        return completes;
    }

    /**
     * A custom interface instead of java.util.function.Function, because Function.apply cannot
     * throw the checked JSONException that JSONObject.put declares.
     */
    private interface ToJson<T> {
        JSONObject apply(T item) throws JSONException;
    }

    /**
     * Keeps list order, so item i of the list becomes element i of the array.
     */
    private static <T> JSONArray toJsonArray(final List<T> items, final ToJson<T> toJson) throws JSONException {
        final JSONArray array = new JSONArray();
        for (final T item : items) {
            array.put(toJson.apply(item));
        }
        return array;
    }

    /**
     * Writes one inner array per inner list, empty ones included, so two lists [s1, s2] and []
     * become two arrays of two and zero objects, and the grouping survives the round trip.
     */
    private static <T> JSONArray toJsonArrays(final List<List<T>> lists, final ToJson<T> toJson) throws JSONException {
        final JSONArray array = new JSONArray();
        for (final List<T> items : lists) {
            array.put(toJsonArray(items, toJson));
        }
        return array;
    }

    /**
     * Needed for the same reason as ToJson, since the reader lambdas call getLong and getString,
     * which throw JSONException.
     */
    private interface FromJson<T> {
        T apply(JSONObject object) throws JSONException;
    }

    /**
     * The first element that fails aborts the whole read, so a partial list is never returned.
     */
    private static <T> List<T> fromJsonArray(final JSONArray array, final FromJson<T> fromJson) throws JSONException {
        final List<T> items = new ArrayList<>();
        for (final JSONObject object : objects(array)) {
            items.add(fromJson.apply(object));
        }
        return items;
    }

    /**
     * Mirror of toJsonArrays; every element of the outer array must itself be an array.
     */
    private static <T> List<List<T>> fromJsonArrays(final JSONArray array, final FromJson<T> fromJson) throws JSONException {
        final List<List<T>> lists = new ArrayList<>();
        for (final JSONArray items : arrays(array)) {
            lists.add(fromJsonArray(items, fromJson));
        }
        return lists;
    }

    /**
     * Dates go through time, so a null createdAt or updatedAt leaves that key out entirely,
     * because org.json's put removes a key whose value is null.
     */
    private static JSONObject toJson(final CreationBatch batch) throws JSONException {
        return new JSONObject()
                .put("id", batch.id)
                .put("key", batch.key)
                .put("label", batch.label)
                .put("creatorId", batch.creatorId)
                .put("color", batch.color)
                .put("icon", batch.icon)
                .put("createdAt", time(batch.createdAt))
                .put("updatedAt", time(batch.updatedAt));
    }

    /**
     * fromJsonList reads back these same four keys.
     */
    private static JSONObject toJson(final CreationBatchUser user) throws JSONException {
        return new JSONObject()
                .put("id", user.id)
                .put("creationBatchId", user.creationBatchId)
                .put("userId", user.userId)
                .put("qrCode", user.qrCode);
    }

    /**
     * active is written as a JSON boolean and read back with getBoolean, so it must be present;
     * the string fields may be null and are then left out.
     */
    private static JSONObject toJson(final User user) throws JSONException {
        return new JSONObject()
                .put("userId", user.userId)
                .put("username", user.username)
                .put("email", user.email)
                .put("userType", user.userType)
                .put("accessToken", user.accessToken)
                .put("refreshToken", user.refreshToken)
                .put("active", user.active);
    }

    /**
     * fromJsonList rebuilds the entity from these four keys with the values unchanged.
     */
    private static JSONObject toJson(final UserOfflineAuthentication authentication) throws JSONException {
        return new JSONObject()
                .put("userId", authentication.userId)
                .put("password", authentication.password)
                .put("authenticationKey", authentication.authenticationKey)
                .put("secretCode", authentication.secretCode);
    }

    /**
     * value is read back with getDouble, so this key must be present in the input.
     */
    private static JSONObject toJson(final VirtualMoney virtualMoney) throws JSONException {
        return new JSONObject()
                .put("userId", virtualMoney.userId)
                .put("value", virtualMoney.value);
    }

    private static JSONObject toJson(final Nickname nickname) throws JSONException {
        return new JSONObject()
                .put("userId", nickname.userId)
                .put("nickname", nickname.nickname);
    }

    /**
     * The id lists become JSON arrays of numbers, which longs reads back one element at a time.
     */
    private static JSONObject toJson(final UserAvatar.Plain avatar) throws JSONException {
        return new JSONObject()
                .put("userId", avatar.userId)
                .put("avatarBody", avatar.avatarBody)
                .put("miniAvatarBody", avatar.miniAvatarBody)
                .put("roomBody", avatar.roomBody)
                .put("avatarRepresentation", avatar.avatarRepresentation)
                .put("miniAvatarRepresentation", avatar.miniAvatarRepresentation)
                .put("roomRepresentation", avatar.roomRepresentation)
                .put("dressed", new JSONArray(avatar.dressed))
                .put("purchased", new JSONArray(avatar.purchased));
    }

    /**
     * calculated is written as given and read back with getInt.
     */
    private static JSONObject toJson(final Score score) throws JSONException {
        return new JSONObject()
                .put("id", score.id)
                .put("userId", score.userId)
                .put("contentUnitId", score.contentUnitId)
                .put("value", score.value)
                .put("calculated", score.calculated);
    }

    /**
     * Same fields as Score, plus updatedAt, which is left out when null.
     */
    private static JSONObject toJson(final ScoreLog scoreLog) throws JSONException {
        return new JSONObject()
                .put("id", scoreLog.id)
                .put("userId", scoreLog.userId)
                .put("contentUnitId", scoreLog.contentUnitId)
                .put("value", scoreLog.value)
                .put("calculated", scoreLog.calculated)
                .put("updatedAt", time(scoreLog.updatedAt));
    }

    private static JSONObject toJson(final LrsProgress progress) throws JSONException {
        return new JSONObject()
                .put("id", progress.id)
                .put("userId", progress.userId)
                .put("method", progress.method)
                .put("headers", progress.headers)
                .put("url", progress.url)
                .put("body", progress.body)
                .put("updatedAt", time(progress.updatedAt));
    }

    /**
     * Both dates go through time, so either may be null; it is then left out and read back as
     * null.
     */
    private static JSONObject toJson(final LrsProgressFailed progress) throws JSONException {
        return new JSONObject()
                .put("id", progress.id)
                .put("userId", progress.userId)
                .put("method", progress.method)
                .put("headers", progress.headers)
                .put("url", progress.url)
                .put("body", progress.body)
                .put("error", progress.error)
                .put("updatedAt", time(progress.updatedAt))
                .put("failedAt", time(progress.failedAt));
    }

    /**
     * For example, a Date 1000 ms after the epoch is written as 1000; a null date gives null,
     * which makes put drop the key instead of writing a value.
     */
    private static Long time(final Date date) {
        return date == null ? null : date.getTime();
    }

    /**
     * isNull is true both for a missing key and for an explicit JSON null, so both cases read as
     * null.
     */
    private static String optString(final JSONObject object, final String key) throws JSONException {
        return object.isNull(key) ? null : object.getString(key);
    }

    /**
     * Returns Integer rather than int, so an absent color stays null instead of becoming 0.
     */
    private static Integer optInteger(final JSONObject object, final String key) throws JSONException {
        return object.isNull(key) ? null : object.getInt(key);
    }

    /**
     * Inverse of time: 1000 under the key becomes a Date 1000 ms after the epoch.
     */
    private static Date optDate(final JSONObject object, final String key) throws JSONException {
        return object.isNull(key) ? null : new Date(object.getLong(key));
    }

    /**
     * Collects the elements into a list for for-each loops; getJSONObject throws on an element
     * that is not an object.
     */
    private static List<JSONObject> objects(final JSONArray array) throws JSONException {
        final List<JSONObject> objects = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            objects.add(array.getJSONObject(i));
        }
        return objects;
    }

    /**
     * Same as objects, for elements that are nested arrays.
     */
    private static List<JSONArray> arrays(final JSONArray array) throws JSONException {
        final List<JSONArray> arrays = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            arrays.add(array.getJSONArray(i));
        }
        return arrays;
    }

    /**
     * Each element is read with getLong; one that cannot be read as a number throws JSONException.
     */
    private static List<Long> longs(final JSONArray array) throws JSONException {
        final List<Long> longs = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            longs.add(array.getLong(i));
        }
        return longs;
    }
}
