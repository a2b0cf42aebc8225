/*
 * Stand-in for the app's cloud backend: the API behind Settings.rootApiEndpoint and the other
 * *.example hosts the RAOs call (dictionary, keyboards, release storage, documents), which can't be had here.
 * A small NanoHTTPD server on 127.0.0.1 that serves only the routes the app calls. It keeps
 * what it is sent (users, profiles, progress, scores, virtual money, avatar items) in memory and
 * computes its answers from that and from the small course in /backend/course.json (resource
 * under stubs/resources). Tokens are unsigned JWTs carrying the user's roles, as the app reads
 * them (Users.parseJWT).
 */
package stubs.backend;

import de.dortevo.university.mobile.languageapplication.Settings;
import de.dortevo.university.mobile.languageapplication.api.rao.processor.RaoRegister;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend extends NanoHTTPD {

    /** Port the start command uses; tests pass 0 for a free port. */
    public static final int DEFAULT_PORT = 8090;

    /** One user of the backend with everything it was sent about them. */
    public static class Account {
        public final String userId;
        public String username;
        public String password;
        public String email;
        public String userType;
        public final List<String> roles = new ArrayList<>();
        public String requiredAction;
        public String actionToken;
        public String deleteStatus = "UNDEFINED";
        public final long profileId;
        public String languageCode;
        public JSONObject consents = new JSONObject();
        public final Map<Long, Date> visitedSubjects = new LinkedHashMap<>();
        public final Map<Long, Long> lastChapterBySubject = new HashMap<>();
        public double balance;
        public final Set<Long> purchased = new HashSet<>();
        public final Map<Long, Set<Long>> dressed = new HashMap<>();

        Account(final String userId, final long profileId) {
            this.userId = userId;
            this.profileId = profileId;
        }
    }

    /** One result the backend was sent for a content unit. */
    public static class ScoreEntry {
        public final String userId;
        public final long contentUnitId;
        public final double score;
        public final int fifths;
        public final Date reportedAt;

        ScoreEntry(final String userId, final long contentUnitId, final double score, final int fifths, final Date reportedAt) {
            this.userId = userId;
            this.contentUnitId = contentUnitId;
            this.score = score;
            this.fifths = fifths;
            this.reportedAt = reportedAt;
        }
    }

    private interface Handler {
        Response handle(IHTTPSession session, Matcher path, String body) throws Exception;
    }

    private static class Route {
        final Method method;
        final Pattern pattern;
        final Handler handler;

        Route(final Method method, final String regex, final Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.handler = handler;
        }
    }

    private final JSONObject course;
    private final List<Route> routes = new ArrayList<>();

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, String> secretCodes = new HashMap<>();
    private final Map<Long, JSONArray> batches = new HashMap<>();
    private final Map<String, String> recoveryCodes = new HashMap<>();
    private final List<ScoreEntry> scores = new CopyOnWriteArrayList<>();
    private final List<String> recoveryLinks = new CopyOnWriteArrayList<>();
    private final List<String> statements = new CopyOnWriteArrayList<>();
    private final Map<Long, String> chats = new HashMap<>();
    private final Map<Long, String> messages = new HashMap<>();
    private final Map<Long, String> corrections = new HashMap<>();
    private final Map<Long, String> chapterUpdates = new HashMap<>();
    private Map<String, Long> kitTags;
    private long nextCoachId = 1;
    private volatile Pattern failing;
    private long nextProfileId = 1;

    public Backend(final int port) {
        super("127.0.0.1", port);
        try (InputStream in = Backend.class.getResourceAsStream("/backend/course.json")) {
            course = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException | JSONException | NullPointerException e) {
            throw new IllegalStateException("backend course data /backend/course.json not readable", e);
        }
        routes();
    }

    /** Starts serving on a daemon thread; getRootUrl() then names the bound port. */
    public Backend startServer() throws IOException {
        start(SOCKET_READ_TIMEOUT, true);
        return this;
    }

    public String getRootUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    /**
     * Points the app at this server: the "local" environment of Settings.rootApiEndpoints (which
     * EnvironmentManager picks when the stored environment is "local") and a request handler that
     * sends the other *.example hosts here too.
     */
    public void install() {
        Settings.rootApiEndpoints.put("local", getRootUrl());
        Settings.rootApiEndpoint = getRootUrl();
        RaoRegister.transactionHandler = new BackendRedirect(getRootUrl());
    }

    // ---- for tests: seed users and read what the backend was sent ----

    public synchronized String addUser(final String username, final String password, final String email, final String... roles) {
        Account account = newAccount("SIGNED_UP");
        account.username = username;
        account.password = password;
        account.email = email;
        Collections.addAll(account.roles, roles);
        return account.userId;
    }

    /** The next password login of the user answers 423 with this action (e.g. SET_PASSWORD). */
    public synchronized void requireAction(final String username, final String action) {
        Account account = byUsername(username);
        account.requiredAction = action;
        account.actionToken = UUID.randomUUID().toString();
    }

    public synchronized Account account(final String username) {
        return byUsername(username);
    }

    /** A secret code of the user's, as their profile makes it on their own device. */
    public synchronized String secretCode(final String username) {
        String code = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        secretCodes.put(code, byUsername(username).userId);
        return code;
    }

    /** Records a result of the user's as if the app had reported it (1.0 = every answer right). */
    public synchronized void addScore(final String username, final long contentUnitId, final double score) {
        record(byUsername(username), contentUnitId, score);
    }

    public List<ScoreEntry> scores() {
        return scores;
    }

    /** Links the backend would have mailed for password recovery (link + code). */
    public List<String> recoveryLinks() {
        return recoveryLinks;
    }

    /** Publishes a newer version of a chapter: its updated-at dates become now. */
    public void publishUpdate(final long chapterId) {
        chapterUpdates.put(chapterId, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
    }

    /** Requests whose path matches answer 500, until set to null. */
    public void failRequests(final String pathRegex) {
        failing = pathRegex == null ? null : Pattern.compile(pathRegex);
    }

    // ---- routing ----

    @Override
    public Response serve(final IHTTPSession session) {
        try {
            String body = readBody(session);
            String uri = session.getUri();
            if (failing != null && failing.matcher(uri).find()) {
                return error(500, "Internal Server Error");
            }
            for (Route route : routes) {
                Matcher matcher = route.pattern.matcher(uri);
                if (route.method == session.getMethod() && matcher.matches()) {
                    synchronized (this) {
                        return route.handler.handle(session, matcher, body);
                    }
                }
            }
            return error(404, "Not Found: " + session.getMethod() + " " + uri);
        } catch (Exception e) {
            return error(500, String.valueOf(e));
        }
    }

    private void route(final Method method, final String regex, final Handler handler) {
        routes.add(new Route(method, regex, handler));
    }

    private void routes() {
        // authorization
        route(Method.POST, "/authorization/api/v1/users/anonymous", (s, p, b) -> {
            Account account = newAccount("ANONYMOUS");
            account.username = "anonymous-" + account.userId.substring(0, 8);
            return ok(userJson(account));
        });
        // a teacher's group of generated students: each signs in with its authentication key
        route(Method.POST, "/authorization/api/v1/users/batches", (s, p, b) -> withUser(s, teacher -> {
            JSONObject request = new JSONObject(b);
            long id = batches.size() + 1;
            JSONArray users = new JSONArray();
            for (int i = 0; i < request.getInt("count"); i++) {
                Account account = newAccount("SIGNED_UP");
                account.username = account.userId.replace("-", "").substring(0, request.optInt("usernameLength", 10));
                String key = UUID.randomUUID().toString().replace("-", "");
                secretCodes.put(key, account.userId);
                users.put(new JSONObject().put("userId", account.userId).put("username", account.username).put("authenticationKey", key));
            }
            batches.put(id, users);
            return ok(new JSONObject().put("batchId", id).put("status", "ACCEPTED").put("generatedUsers", new JSONArray()));
        }));
        route(Method.GET, "/authorization/api/v1/users/batches/(\\d+)", (s, p, b) -> withUser(s, teacher -> {
            JSONArray users = batches.get(Long.parseLong(p.group(1)));
            if (users == null) return error(404, "batch not found");
            return ok(new JSONObject().put("batchId", Long.parseLong(p.group(1))).put("status", "FINISHED").put("generatedUsers", users));
        }));
        route(Method.POST, "/authorization/api/v1/tokens/anonymous", (s, p, b) -> {
            Account account = byUsername(new JSONObject(b).optString("username"));
            if (account == null || !"ANONYMOUS".equals(account.userType)) return error(401, "Unauthorized");
            return ok(tokens(account));
        });
        route(Method.POST, "/authorization/api/v1/users", (s, p, b) -> register(new JSONObject(b)));
        route(Method.PUT, "/authorization/api/v1/users", (s, p, b) -> updateUser(auth(s), new JSONObject(b)));
        route(Method.POST, "/authorization/api/v1/tokens", (s, p, b) -> login(new JSONObject(b)));
        route(Method.POST, "/authorization/api/v1/tokens/refresh", (s, p, b) -> {
            String userId = refreshTokens.remove(new JSONObject(b).optString("refreshToken"));
            if (userId == null) return error(401, "Unauthorized");
            return ok(tokens(accounts.get(userId)));
        });
        route(Method.PUT, "/authorization/api/v1/users/password", (s, p, b) -> {
            JSONObject json = new JSONObject(b);
            for (Account account : accounts.values()) {
                if (json.optString("token").equals(account.actionToken)) {
                    account.password = json.getString("password");
                    account.requiredAction = null;
                    account.actionToken = null;
                    return ok(new JSONObject());
                }
            }
            return error(404, "token not found");
        });
        route(Method.GET, "/authorization/api/v2/users/available/username/(.+)", (s, p, b) ->
                text(String.valueOf(byUsername(p.group(1)) == null)));
        route(Method.GET, "/authorization/api/v2/users/available/email/(.+)", (s, p, b) ->
                text(String.valueOf(byEmail(p.group(1)) == null)));
        route(Method.POST, "/authorization/api/v2/users/recover/password/email", (s, p, b) -> {
            JSONObject json = new JSONObject(b);
            Account account = byUsername(json.optString("username"));
            if (account == null) return error(404, "user not found");
            if (account.email == null || account.email.isEmpty()) return error(400, "user has no email");
            String code = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            recoveryCodes.put(code, account.userId);
            recoveryLinks.add(json.optString("recoveryLink") + code);
            return ok(new JSONObject().put("email", account.email));
        });
        route(Method.POST, "/secret-code/api/v1/secret-code/reset-password/change", (s, p, b) -> {
            JSONObject json = new JSONObject(b);
            String userId = recoveryCodes.remove(json.optString("resetPasswordCode"));
            if (userId == null) {
                return ok(new JSONObject().put("result", "failure").put("message", "code is incorrect"));
            }
            accounts.get(userId).password = json.getString("password");
            return ok(new JSONObject().put("result", "success").put("message", "password changed"));
        });
        route(Method.POST, "/secret-code/api/v1/secret-code", (s, p, b) -> {
            Account account = auth(s);
            if (account == null) return error(401, "Unauthorized");
            String code = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
            secretCodes.put(code, account.userId);
            return ok(new JSONObject().put("code", code));
        });
        route(Method.POST, "/secret-code/api/v1/secret-code/activate", (s, p, b) -> {
            String userId = secretCodes.get(new JSONObject(b).optString("code"));
            if (userId == null) return error(401, "Unauthorized");
            // with the caller's Authorization: a teacher's code makes the caller a teacher (teacher activation);
            // without it, the code signs in as its owner
            if (s.getHeaders().containsKey("authorization")) {
                Account caller = auth(s);
                if (caller == null) return error(401, "Unauthorized");
                if (!accounts.get(userId).roles.contains("TEACHER")) return error(403, "code grants no teacher role");
                if (!caller.roles.contains("TEACHER")) caller.roles.add("TEACHER");
                return ok(tokens(caller));
            }
            return ok(new JSONObject().put("accessToken", tokens(accounts.get(userId)).getString("accessToken")));
        });
        route(Method.POST, "/gdpr/graphql", (s, p, b) -> {
            Account account = auth(s);
            if (account == null) return error(401, "Unauthorized");
            // The app sends fixed GraphQL texts; only the operation name matters here.
            String operation;
            if (b.contains("removalCancellation")) {
                account.deleteStatus = "CANCELLED";
                operation = "removalCancellation";
            } else if (b.contains("removalRequest")) {
                account.deleteStatus = "WAITING";
                operation = "removalRequest";
            } else {
                JSONObject user = new JSONObject().put("userId", account.userId).put("status", account.deleteStatus);
                return ok(new JSONObject().put("data", new JSONObject().put("findUser", new JSONArray().put(user))));
            }
            JSONObject status = new JSONObject().put("userId", account.userId).put("status", account.deleteStatus);
            return ok(new JSONObject().put("data", new JSONObject().put(operation, status)));
        });

        // user profile, avatar and virtual money
        route(Method.GET, "/user/api/v2/profiles/?", (s, p, b) -> withUser(s, this::profile));
        route(Method.POST, "/user/api/v2/profiles/?", (s, p, b) -> withUser(s, account -> {
            JSONObject json = new JSONObject(b);
            account.languageCode = json.optString("languageCode", "en");
            if (json.has("consents")) account.consents = json.getJSONObject("consents");
            return profile(account);
        }));
        route(Method.PATCH, "/user/api/v2/profiles/(\\d+)", (s, p, b) -> withUser(s, account -> {
            JSONObject json = new JSONObject(b);
            account.languageCode = json.optString("languageCode", account.languageCode);
            if (json.has("consents")) account.consents = json.getJSONObject("consents");
            return profile(account);
        }));
        route(Method.POST, "/user/api/v2/profiles/visitedsubject", (s, p, b) -> withUser(s, account -> {
            account.visitedSubjects.put(Long.parseLong(new JSONObject(b).getString("subjectId")), new Date());
            return profile(account);
        }));
        route(Method.GET, "/user/api/v3/groupColor/(.+)", (s, p, b) ->
                ok(new JSONObject().put("color", Math.abs(p.group(1).hashCode()) % 6)));
        route(Method.GET, "/user/api/v3/nickname/(.+)", (s, p, b) -> {
            Account account = accounts.get(p.group(1));
            if (account == null) return error(404, "user not found");
            return ok(new JSONObject().put("userId", account.userId).put("nickname", account.username));
        });
        route(Method.GET, "/user/api/v2/gamification/offline/bundle", (s, p, b) -> withUser(s, account -> {
            JSONObject avatar = course.getJSONObject("avatar");
            return ok(new JSONObject()
                    .put("id", avatar.getLong("bundleId"))
                    .put("assetId", avatar.getLong("assetId"))
                    .put("assetTitle", avatar.getString("title"))
                    .put("assetResourceLink", fileUrl(avatar.getLong("assetId")))
                    .put("createdAt", avatar.getString("createdAt")));
        }));
        route(Method.GET, "/user/api/v2/representations/(\\d+)", (s, p, b) -> withUser(s, account -> {
            JSONObject body = find(course.getJSONObject("avatar").getJSONArray("bodies"), Long.parseLong(p.group(1)));
            if (body == null) return error(404, "representation not found");
            JSONArray dressed = new JSONArray();
            for (Long itemId : dressed(account, body.getLong("id"))) dressed.put(itemJson(itemId));
            return ok(new JSONObject()
                    .put("representationId", body.getLong("id"))
                    .put("representationDefinition", new JSONObject()
                            .put("id", body.getLong("id"))
                            .put("assetId", body.getLong("assetId"))
                            .put("name", body.getString("name"))
                            .put("type", body.getString("type")))
                    .put("dressedItems", dressed));
        }));
        route(Method.GET, "/user/api/v2/representations/(\\d+)/purchased/items", (s, p, b) -> withUser(s, account -> {
            JSONArray items = new JSONArray();
            for (Long itemId : account.purchased) items.put(itemJson(itemId));
            return ok(new JSONObject().put("items", items));
        }));
        route(Method.POST, "/user/api/v2/representations/(\\d+)/items/(\\d+)/purchase", (s, p, b) -> withUser(s, account -> {
            JSONObject item = find(course.getJSONObject("avatar").getJSONArray("items"), Long.parseLong(p.group(2)));
            if (item == null) return error(404, "item not found");
            if (account.purchased.contains(item.getLong("id"))) return error(422, "Item is already purchased");
            if (account.balance < item.getDouble("price")) return error(403, "Forbidden");
            account.balance -= item.getDouble("price");
            account.purchased.add(item.getLong("id"));
            return ok(new JSONObject());
        }));
        route(Method.PUT, "/user/api/v2/representations/(\\d+)/items/(\\d+)/wear", (s, p, b) -> withUser(s, account -> {
            JSONObject item = find(course.getJSONObject("avatar").getJSONArray("items"), Long.parseLong(p.group(2)));
            if (item == null) return error(404, "item not found");
            if (!account.purchased.contains(item.getLong("id"))) return error(403, "Forbidden");
            Set<Long> dressed = dressed(account, Long.parseLong(p.group(1)));
            // one item per slot: what the body wore in the item's slot comes off
            for (Long worn : new ArrayList<>(dressed)) {
                JSONObject wornItem = find(course.getJSONObject("avatar").getJSONArray("items"), worn);
                if (wornItem != null && wornItem.getLong("slotId") == item.getLong("slotId")) dressed.remove(worn);
            }
            dressed.add(item.getLong("id"));
            return ok(new JSONObject());
        }));
        route(Method.PUT, "/user/api/v2/representations/(\\d+)/items/(\\d+)/undress", (s, p, b) -> withUser(s, account -> {
            dressed(account, Long.parseLong(p.group(1))).remove(Long.parseLong(p.group(2)));
            return ok(new JSONObject());
        }));

        // content
        route(Method.GET, "/content/api/v1/subjects", (s, p, b) -> {
            JSONArray subjects = new JSONArray();
            for (JSONObject subject : subjects()) subjects.put(subjectJson(subject));
            return ok(new JSONObject().put("_embedded", new JSONObject().put("subjects", subjects)));
        });
        route(Method.GET, "/content/api/v1/subjects/testids", (s, p, b) -> {
            JSONArray list = new JSONArray();
            for (JSONObject subject : subjects()) {
                if (!subject.getString("languageCode").equals(param(s, "languageCode"))) continue;
                list.put(new JSONObject().put("subjectId", subject.getLong("id")).put("chapters", testIds(subject)));
            }
            return ok(new JSONObject().put("_embedded", new JSONObject().put("subjects", list)));
        });
        route(Method.GET, "/content/api/v1/subjects/last/updated", (s, p, b) -> {
            JSONObject dates = new JSONObject();
            for (JSONObject subject : subjects()) {
                if (subject.getString("languageCode").equals(param(s, "courseCode"))) {
                    dates.put(String.valueOf(subject.getLong("id")), course.getString("updatedAt"));
                }
            }
            return ok(new JSONObject().put("subjectIdToLastUpdatedDate", dates));
        });
        route(Method.GET, "/content/api/v1/subjects/(\\d+)", (s, p, b) -> {
            JSONObject subject = subject(Long.parseLong(p.group(1)));
            return subject == null ? error(404, "subject not found") : ok(subjectJson(subject));
        });
        route(Method.GET, "/content/api/v1/subjects/(\\d+)/chapters", (s, p, b) -> {
            JSONObject subject = subject(Long.parseLong(p.group(1)));
            if (subject == null) return error(404, "subject not found");
            JSONArray chapters = new JSONArray();
            for (int i = 0; i < subject.getJSONArray("chapters").length(); i++) {
                chapters.put(chapterJson(subject, subject.getJSONArray("chapters").getJSONObject(i)));
            }
            return ok(new JSONObject().put("_embedded", new JSONObject().put("chapters", chapters)));
        });
        route(Method.GET, "/content/api/v1/subjects/(\\d+)/testids", (s, p, b) -> {
            JSONObject subject = subject(Long.parseLong(p.group(1)));
            if (subject == null) return error(404, "subject not found");
            return ok(new JSONObject().put("_embedded", new JSONObject().put("testIds", testIds(subject))));
        });
        route(Method.GET, "/content/api/v1/subjects/(\\d+)/chapters/lastvisited", (s, p, b) -> withUser(s, account -> {
            JSONObject subject = subject(Long.parseLong(p.group(1)));
            if (subject == null) return error(404, "subject not found");
            Long chapterId = account.lastChapterBySubject.get(subject.getLong("id"));
            JSONObject chapter = chapterId != null ? find(subject.getJSONArray("chapters"), chapterId) : subject.getJSONArray("chapters").getJSONObject(0);
            return ok(chapterJson(subject, chapter));
        }));
        route(Method.GET, "/content/api/v1/chapters/(\\d+)", (s, p, b) -> {
            long id = Long.parseLong(p.group(1));
            for (JSONObject subject : subjects()) {
                JSONObject chapter = find(subject.getJSONArray("chapters"), id);
                if (chapter != null) return ok(chapterJson(subject, chapter));
            }
            return error(404, "chapter not found");
        });
        route(Method.GET, "/content/api/v1/contentunits/(\\d+)", (s, p, b) -> {
            JSONObject[] found = contentUnit(Long.parseLong(p.group(1)));
            return found == null ? error(404, "content unit not found") : ok(contentUnitJson(found[2]));
        });
        route(Method.POST, "/content/api/v1/contentunits/(\\d+)/visit", (s, p, b) -> withUser(s, account -> {
            JSONObject[] found = contentUnit(Long.parseLong(p.group(1)));
            if (found == null) return error(404, "content unit not found");
            account.lastChapterBySubject.put(found[0].getLong("id"), found[1].getLong("id"));
            return ok(new JSONObject());
        }));
        route(Method.GET, "/content/api/v1/methods", (s, p, b) -> ok(course.getJSONArray("methods")));
        route(Method.GET, "/content/api/v1/downloadabletypes", (s, p, b) -> {
            JSONArray types = new JSONArray();
            JSONArray source = course.getJSONArray("downloadableTypes");
            for (int i = 0; i < source.length(); i++) {
                types.put(new JSONObject(source.getJSONObject(i).toString())
                        .put("platformTypes", new JSONArray().put(new JSONObject().put("type", "LANGUAGES"))));
            }
            return ok(types);
        });
        route(Method.GET, "/content/api/v1/downloadables", (s, p, b) -> {
            JSONObject byType = new JSONObject();
            JSONArray source = course.getJSONObject("downloadables").optJSONArray(param(s, "languageCode"));
            for (int i = 0; source != null && i < source.length(); i++) {
                JSONObject item = source.getJSONObject(i);
                if (!byType.has(item.getString("type"))) byType.put(item.getString("type"), new JSONArray());
                byType.getJSONArray(item.getString("type")).put(new JSONObject()
                        .put("id", item.getLong("id")).put("title", item.getString("title"))
                        .put("type", item.getString("type")).put("contentUrl", getRootUrl() + "/pdf/" + item.getString("file") + ".pdf"));
            }
            return ok(new JSONObject().put("typeToDownloadables", byType));
        });
        route(Method.GET, "/content/api/v1/language/index", (s, p, b) -> ok(index(param(s, "languageCode"))));
        route(Method.GET, "/content/api/v1/score/audio/feedback/?(.*)", (s, p, b) -> {
            // the course's feedback sounds of the type, for the language (for none: those of no language)
            JSONArray list = new JSONArray();
            JSONArray source = course.getJSONArray("audioFeedbacks");
            for (int i = 0; i < source.length(); i++) {
                JSONObject item = source.getJSONObject(i);
                if (item.getString("audioFeedbackType").equals(param(s, "audioFeedbackType"))
                        && item.optString("languageCode").equalsIgnoreCase(p.group(1))) list.put(item);
            }
            return ok(new JSONObject().put("audioFeedbacks", list));
        });

        // media
        route(Method.GET, "/media/api/v1/languages", (s, p, b) -> {
            JSONArray languages = new JSONArray();
            for (int i = 0; i < course.getJSONArray("languages").length(); i++) {
                JSONObject language = course.getJSONArray("languages").getJSONObject(i);
                languages.put(new JSONObject().put("code", language.getString("code")).put("name", language.getString("name")));
            }
            return ok(new JSONObject().put("_embedded", new JSONObject().put("languages", languages)));
        });
        route(Method.GET, "/media/api/v1/slideshows/(\\d+)", (s, p, b) -> {
            JSONObject slideshow = slideshow(Long.parseLong(p.group(1)));
            return slideshow == null ? error(404, "slideshow not found") : ok(slideshow);
        });
        route(Method.GET, "/media/api/v1/slideshows/(\\d+)/offlinebundle", (s, p, b) -> {
            byte[] zip = slideshowBundle(Long.parseLong(p.group(1)));
            return zip == null ? error(404, "slideshow not found") : bytes("application/zip", zip);
        });
        route(Method.POST, "/media/api/v1/slideshows/progression/types/?", (s, p, b) -> {
            JSONObject types = new JSONObject();
            JSONArray ids = new JSONObject(b).getJSONArray("ids");
            for (int i = 0; i < ids.length(); i++) {
                String cuId = String.valueOf(ids.getLong(i) - 1000);
                if (course.getJSONObject("progressionTypes").has(cuId)) {
                    types.put(String.valueOf(ids.getLong(i)), course.getJSONObject("progressionTypes").getString(cuId));
                }
            }
            return ok(new JSONObject().put("idToProgressionTypeMap", types));
        });
        route(Method.GET, "/media/api/v1/assets/(\\d+)", (s, p, b) -> {
            long id = Long.parseLong(p.group(1));
            byte[] content = file(id);
            if (content == null) return error(404, "asset not found");
            return ok(new JSONObject()
                    .put("id", id)
                    .put("assetType", isZip(id) ? "ZIP" : isAudio(id) ? "AUDIO" : "IMAGE")
                    .put("title", "asset " + id)
                    .put("size", content.length)
                    .put("resourceLink", fileUrl(id))
                    .put("updatedAt", course.getString("updatedAt").replace(' ', 'T')));
        });
        route(Method.GET, "/media/api/v1/asset/pack/internal/packs(/.*)?", (s, p, b) -> {
            // the course's game packs; paged requests end in /<page>/<size>, the plain one carries only the tag
            JSONArray source = course.getJSONArray("gamePacks");
            Matcher page = Pattern.compile("/(\\d+)/(\\d+)").matcher(p.group(1) != null ? p.group(1) : "");
            JSONArray packs = new JSONArray();
            if (page.matches()) {
                int number = Integer.parseInt(page.group(1)), size = Math.max(1, Integer.parseInt(page.group(2)));
                for (int i = number * size; i < source.length() && i < (number + 1) * size; i++) packs.put(gamePackJson(source.getJSONObject(i)));
                return ok(new JSONObject().put("packs", packs).put("page", new JSONObject().put("number", number).put("size", size)
                        .put("totalPages", Math.max(1, (source.length() + size - 1) / size)).put("totalElements", source.length())));
            }
            for (int i = 0; i < source.length(); i++) {
                if (("/" + source.getJSONObject(i).getString("tag")).equals(p.group(1))) packs.put(gamePackJson(source.getJSONObject(i)));
            }
            return ok(packs);
        });
        // the web lesson player's library: its versions and the one each tag has active (its zip is an asset)
        route(Method.GET, "/media/api/v1/library/consumerkit", (s, p, b) -> withUser(s, account -> {
            JSONArray libraries = new JSONArray();
            JSONArray versions = course.getJSONObject("consumerKit").getJSONArray("libraries");
            for (int i = 0; i < versions.length(); i++) libraries.put(kitLibraryJson(versions.getJSONObject(i)));
            return ok(new JSONObject().put("libraries", libraries));
        }));
        route(Method.GET, "/media/api/v1/library/consumerkit/active/([^/]+)", (s, p, b) -> withUser(s, account -> {
            Long id = kitTags().get(p.group(1));
            JSONObject library = id != null ? find(course.getJSONObject("consumerKit").getJSONArray("libraries"), id) : null;
            return library == null ? error(404, "no library active for the tag") : ok(kitLibraryJson(library));
        }));
        route(Method.PUT, "/media/api/v1/library/consumerkit/(\\d+)/(activate|deactivate)/([^/]+)", (s, p, b) -> withUser(s, account -> {
            long id = Long.parseLong(p.group(1));
            if (find(course.getJSONObject("consumerKit").getJSONArray("libraries"), id) == null) return error(404, "library not found");
            if (!kitTags().containsKey(p.group(3))) return error(404, "tag not found");
            if (p.group(2).equals("activate")) kitTags().put(p.group(3), id);
            else if (Long.valueOf(id).equals(kitTags().get(p.group(3)))) kitTags().put(p.group(3), null);
            return ok(new JSONObject());
        }));
        route(Method.GET, "/media/api/v1/library/tag", (s, p, b) -> withUser(s, account -> ok(new JSONArray(kitTags().keySet()))));
        route(Method.POST, "/media/api/v1/library/tag/create/([^/]+)", (s, p, b) -> withUser(s, account -> {
            if (!kitTags().containsKey(p.group(1))) kitTags().put(p.group(1), null);
            return ok(new JSONObject());
        }));
        route(Method.GET, "/files/assets/(\\d+)\\.(png|zip|svg|wav)", (s, p, b) -> {
            byte[] content = file(Long.parseLong(p.group(1)));
            if (content == null) return error(404, "file not found");
            return lastModified(bytes(p.group(2).equals("zip") ? "application/zip" : p.group(2).equals("wav") ? "audio/wav" : "image/png", content));
        });
        // A HEAD answer here carries the file's Last-Modified but a text/plain type and a length
        // of 0, where HTTP has a HEAD answer carry the same headers as the GET for the file. A
        // client therefore cannot read the file's type or size from it.
        route(Method.HEAD, "/files/assets/(\\d+)\\.(png|zip|svg|wav)", (s, p, b) ->
                file(Long.parseLong(p.group(1))) == null ? error(404, "file not found") : lastModified(text("")));

        // statistics and learning records
        route(Method.GET, "/statistics/api/v1/scores", (s, p, b) -> withUser(s, account -> {
            JSONObject result = new JSONObject();
            for (String id : param(s, "contentUnitIds").split(",")) {
                if (id.trim().isEmpty()) continue;
                ScoreEntry best = best(account.userId, Long.parseLong(id.trim()), null, null);
                if (best != null) result.put(id.trim(), new JSONObject().put("score", best.score).put("fifth", best.fifths));
            }
            return ok(result);
        }));
        route(Method.GET, "/statistics/api/v1/scores/history/from/days/ago/(\\d+)/to/days/ago/(\\d+)/user/(.+)", (s, p, b) -> withUser(s, account -> {
            Date from = daysAgo(Integer.parseInt(p.group(1)));
            Date to = daysAgo(Integer.parseInt(p.group(2)) - 1);
            JSONArray list = new JSONArray();
            for (ScoreEntry entry : scores) {
                if (entry.userId.equals(p.group(3)) && !entry.reportedAt.before(from) && entry.reportedAt.before(to)) {
                    list.put(new JSONObject().put("contentUnitId", entry.contentUnitId).put("score", entry.score)
                            .put("fifth", entry.fifths).put("reportedAt", format("yyyy-MM-dd'T'HH:mm:ss", entry.reportedAt)));
                }
            }
            return ok(new JSONObject().put("scores", list));
        }));
        route(Method.POST, "/statistics/api/v1/scores/universal", (s, p, b) -> withUser(s, account -> {
            JSONObject json = new JSONObject(b);
            // the share of the weighted points reached, as the app's player reports its answers
            double reached = 0, possible = 0;
            JSONArray answers = json.optJSONArray("answers");
            for (int i = 0; answers != null && i < answers.length(); i++) {
                JSONObject answer = answers.getJSONObject(i);
                double weight = answer.optDouble("weight", 1);
                reached += answer.optDouble("score", answer.optBoolean("correct") ? answer.optDouble("maxScore", 1) : 0) * weight;
                possible += answer.optDouble("maxScore", 1) * weight;
            }
            record(account, json.optLong("contentUnitId"), possible > 0 ? Math.min(1, reached / possible) : 0);
            return json(201, new JSONObject());
        }));
        route(Method.GET, "/statistics/api/v1/users/weeklyprogress", (s, p, b) -> withUser(s, account -> {
            String language = param(s, "languageCode");
            Calendar day = Calendar.getInstance();
            day.setFirstDayOfWeek(Calendar.MONDAY);
            day.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            startOfDay(day);
            day.add(Calendar.DAY_OF_MONTH, Integer.parseInt(param(s, "weekOffset")) * 7);
            JSONObject week = new JSONObject();
            for (int i = 0; i < 7; i++) {
                Date from = day.getTime();
                day.add(Calendar.DAY_OF_MONTH, 1);
                week.put(String.valueOf(i), sumFifths(account.userId, language, from, day.getTime()));
            }
            Date[] month = month(0);
            return ok(new JSONObject().put("monthlyScore", sumFifths(account.userId, language, month[0], month[1])).put("weeklyScore", week));
        }));
        route(Method.GET, "/statistics/api/v1/users/ranking", (s, p, b) -> withUser(s, account -> {
            JSONArray list = new JSONArray();
            List<Account> ranked = ranking(param(s, "languageCode"), Integer.parseInt(param(s, "monthOffset")), account);
            Date[] month = month(Integer.parseInt(param(s, "monthOffset")));
            for (int i = 0; i < ranked.size(); i++) {
                list.put(new JSONObject().put("userId", ranked.get(i).userId)
                        .put("fifths", sumFifths(ranked.get(i).userId, param(s, "languageCode"), month[0], month[1])).put("position", i + 1));
            }
            return ok(list);
        }));
        route(Method.GET, "/statistics/api/v1/users/race", (s, p, b) -> withUser(s, account -> {
            JSONArray list = new JSONArray();
            List<Account> ranked = ranking(param(s, "languageCode"), Integer.parseInt(param(s, "monthOffset")), account);
            Date[] month = month(Integer.parseInt(param(s, "monthOffset")));
            for (int i = 0; i < ranked.size(); i++) {
                list.put(new JSONObject().put("name", ranked.get(i).username)
                        .put("score", sumFifths(ranked.get(i).userId, param(s, "languageCode"), month[0], month[1])).put("position", i + 1));
            }
            return ok(new JSONObject().put("race", list));
        }));
        route(Method.GET, "/statistics/api/v1/ranking", (s, p, b) -> {
            JSONArray list = new JSONArray();
            int limit = Integer.parseInt(param(s, "limit").isEmpty() ? "10" : param(s, "limit"));
            Date[] month = month(Integer.parseInt(param(s, "monthOffset")));
            List<Account> ranked = ranking(param(s, "languageCode"), Integer.parseInt(param(s, "monthOffset")), null);
            for (int i = 0; i < ranked.size() && i < limit; i++) {
                list.put(new JSONObject().put("userId", ranked.get(i).userId)
                        .put("sumFifths", sumFifths(ranked.get(i).userId, param(s, "languageCode"), month[0], month[1])));
            }
            return ok(list);
        });
        route(Method.GET, "/statistics/api/v1/ranking/custom", (s, p, b) -> {
            JSONArray list = new JSONArray();
            Date[] month = month(Integer.parseInt(param(s, "monthOffset")));
            for (String userId : param(s, "userIds").split(",")) {
                if (userId.trim().isEmpty()) continue;
                list.put(new JSONObject().put("userId", userId.trim())
                        .put("sumFifths", sumFifths(userId.trim(), param(s, "languageCode"), month[0], month[1])));
            }
            return ok(list);
        });
        route(Method.POST, "/statistics/api/v1/currentPlace", (s, p, b) -> withUser(s, account -> ok(new JSONObject())));
        route(Method.POST, "/statistics/api/v1/event", (s, p, b) -> ok(new JSONObject()));
        route(Method.GET, "/lrsproxy/lrs/data/xAPI/about", (s, p, b) ->
                ok(new JSONObject().put("version", new JSONArray().put("1.0.3"))));
        Handler statementsHandler = (s, p, b) -> {
            Account account = auth(s);
            if (account == null) return error(401, "Unauthorized");
            statements.add(b);
            // xAPI: a statement (or a list of them) with result.score.scaled; the lesson is the
            // lesson_id of the request or of the statement's activity
            JSONArray list = b.trim().startsWith("[") ? new JSONArray(b) : new JSONArray().put(new JSONObject(b));
            for (int i = 0; i < list.length(); i++) {
                JSONObject result = list.getJSONObject(i).optJSONObject("result");
                if (result == null || !result.optBoolean("completion", true) || result.optJSONObject("score") == null) continue;
                Matcher lesson = Pattern.compile("lesson_id=([0-9]+)").matcher(s.getQueryParameterString() + " " + list.getJSONObject(i));
                if (lesson.find()) record(account, Long.parseLong(lesson.group(1)), result.getJSONObject("score").optDouble("scaled", 0));
            }
            return json(204, "");
        };
        route(Method.POST, "/lrsproxy/lrs/data/xAPI/statements", statementsHandler);
        route(Method.PUT, "/lrsproxy/lrs/data/xAPI/statements", statementsHandler);

        // storyline lessons (storyline id 2000 + content unit id): the resource that names the page
        // and its zip, and the page itself; the zip is the lesson's bundle asset
        route(Method.GET, "/media/api/v1/storylineresources/(\\d+)", (s, p, b) -> {
            long unitId = Long.parseLong(p.group(1)) - 2000;
            Map<String, byte[]> files = storyline(unitId);
            if (files == null) return error(404, "storyline not found");
            return ok(new JSONObject().put("id", Long.parseLong(p.group(1)))
                    .put("url", getRootUrl() + "/storylines/" + p.group(1) + "/" + files.keySet().iterator().next())
                    .put("mobileUrl", fileUrl(8000 + unitId)).put("assetId", 8000 + unitId));
        });
        route(Method.GET, "/storylines/(\\d+)/([^/]+)", (s, p, b) -> {
            Map<String, byte[]> files = storyline(Long.parseLong(p.group(1)) - 2000);
            if (files == null || !files.containsKey(p.group(2))) return error(404, "page not found");
            return bytes("text/html", files.get(p.group(2)));
        });

        // the AI coach: a plain stand-in for the language model that answers from the chapter and the message
        route(Method.POST, "/llm/api/v1/chat/start", (s, p, b) -> withUser(s, account -> {
            JSONObject chapter = null;
            for (JSONObject subject : subjects()) {
                if (chapter == null) chapter = find(subject.getJSONArray("chapters"), new JSONObject(b).optLong("chapterId"));
            }
            if (chapter == null) return error(404, "chapter not found");
            long chatId = nextCoachId++;
            chats.put(chatId, chapter.getString("title"));
            String message = "Hello! Let's talk about " + chapter.getString("title") + ". What would you like to say?";
            return ok(new JSONObject().put("chatId", chatId).put("messageId", coachMessage(message)).put("message", message));
        }));
        route(Method.POST, "/llm/api/v1/chat", (s, p, b) -> withUser(s, account -> {
            JSONObject json = new JSONObject(b);
            String topic = chats.get(json.optLong("chatId"));
            if (topic == null) return error(404, "chat not found");
            String answer = "You said: \"" + json.getString("message") + "\". Tell me more about " + topic + ".";
            return ok(new JSONObject().put("userMessageId", coachMessage(json.getString("message")))
                    .put("assistantMessageId", coachMessage(answer)).put("assistantMessage", answer));
        }));
        route(Method.POST, "/llm/api/v1/correction/is-correct", (s, p, b) -> withUser(s, account -> {
            String message = messages.get(new JSONObject(b).optLong("messageId"));
            if (message == null) return error(404, "message not found");
            long correctionId = nextCoachId++;
            corrections.put(correctionId, message);
            return ok(new JSONObject().put("correctionId", correctionId).put("correct", message.equals(corrected(message))));
        }));
        route(Method.POST, "/llm/api/v1/correction/feedback", (s, p, b) -> withUser(s, account -> {
            String message = corrections.get(new JSONObject(b).optLong("correctionId"));
            if (message == null) return error(404, "correction not found");
            return ok(new JSONObject().put("correctedMessage", corrected(message))
                    .put("explanation", "A sentence starts with a capital letter and ends with a full stop, question or exclamation mark."));
        }));
        route(Method.POST, "/llm/api/v1/translation", (s, p, b) -> withUser(s, account -> {
            String message = messages.get(new JSONObject(b).optLong("messageId"));
            if (message == null) return error(404, "message not found");
            // word by word with the course dictionary into the language the app asks for
            JSONObject words = course.getJSONObject("dictionary").optJSONObject("en/" + s.getHeaders().get("accept-language"));
            StringBuilder translation = new StringBuilder();
            for (String word : message.split(" ")) {
                String key = word.replaceAll("[^\\p{L}]", "").toLowerCase(Locale.ROOT);
                translation.append(translation.length() > 0 ? " " : "").append(words != null && words.has(key) ? words.getString(key) : word);
            }
            return ok(new JSONObject().put("translation", translation.toString()));
        }));

        // other hosts, their paths as BackendRedirect sends them: dictionary, keyboards, releases
        route(Method.GET, "/api/v1/translation/([^/]+)/([^/]+)/(.+)", (s, p, b) -> {
            JSONObject words = course.getJSONObject("dictionary").optJSONObject(p.group(1) + "/" + p.group(2));
            String term = p.group(3).toLowerCase(Locale.ROOT);
            if (words == null || !words.has(term)) return error(404, "no translation");
            return ok(new JSONObject().put("term", p.group(3)).put("translation", words.getString(term)));
        });
        route(Method.GET, "/api/v3/applications/APP_ID/env/prod/group/list", (s, p, b) -> {
            JSONArray list = new JSONArray();
            for (int i = 0; i < course.getJSONArray("languages").length(); i++) {
                JSONObject language = course.getJSONArray("languages").getJSONObject(i);
                list.put(new JSONObject().put("lnCode", language.getString("code").toLowerCase(Locale.ROOT))
                        .put("name", language.getString("name")).put("nativeName", language.getString("nativeName")));
            }
            return ok(list);
        });
        route(Method.GET, "/keyboard/all", (s, p, b) -> ok(keyboards(null)));
        route(Method.GET, "/keyboard", (s, p, b) -> ok(keyboards(param(s, "code"))));
        route(Method.GET, "/releases/latest", (s, p, b) -> text(course.getJSONObject("release").getString("version")));
        route(Method.GET, "/releases/([^/]+)\\.apk", (s, p, b) ->
                bytes("application/vnd.android.package-archive", zip(Collections.singletonMap("release.txt", p.group(1).getBytes(StandardCharsets.UTF_8)))));
        // documents (privacy policy, instructions) on the document hosts: a one-page PDF titled by the file's name
        route(Method.GET, "/(?:instructions|pdf)/([\\w-]+)\\.pdf", (s, p, b) -> bytes("application/pdf", pdf(p.group(1).replace('_', ' '))));
    }

    // ---- users and tokens ----

    private interface UserHandler {
        Response handle(Account account) throws Exception;
    }

    private Response withUser(final IHTTPSession session, final UserHandler handler) throws Exception {
        Account account = auth(session);
        return account == null ? error(401, "Unauthorized") : handler.handle(account);
    }

    private Account auth(final IHTTPSession session) {
        String header = session.getHeaders().get("authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : param(session, "token");
        String userId = accessTokens.get(token);
        return userId != null ? accounts.get(userId) : null;
    }

    private Account newAccount(final String userType) {
        Account account = new Account(UUID.randomUUID().toString(), nextProfileId++);
        account.userType = userType;
        account.balance = course.optJSONObject("avatar").optDouble("startBalance", 0);
        accounts.put(account.userId, account);
        return account;
    }

    private Account byUsername(final String username) {
        for (Account account : accounts.values()) {
            if (account.username != null && account.username.equalsIgnoreCase(username)) return account;
        }
        return null;
    }

    private Account byEmail(final String email) {
        for (Account account : accounts.values()) {
            if (account.email != null && account.email.equalsIgnoreCase(email)) return account;
        }
        return null;
    }

    private Response register(final JSONObject json) throws JSONException {
        String username = json.optString("username").trim();
        String password = json.optString("password");
        if (username.isEmpty() || password.isEmpty()) return error(400, "username and password are required");
        String email = json.isNull("email") ? null : json.optString("email", null);
        Account existing = byUsername(username);
        Account anonymous = accounts.get(json.optString("userId"));
        if ((existing != null && existing != anonymous) || (email != null && byEmail(email) != null)) {
            return error(409, "User already exists");
        }
        // an anonymous user who signs up keeps its id and progress
        Account account = anonymous != null && "ANONYMOUS".equals(anonymous.userType) ? anonymous : newAccount("SIGNED_UP");
        account.userType = "SIGNED_UP";
        account.username = username;
        account.password = password;
        account.email = email;
        if (account.roles.isEmpty()) account.roles.add("USER");
        return ok(userJson(account));
    }

    private Response login(final JSONObject json) throws JSONException {
        Account account;
        if (json.has("authenticationKey")) {
            String userId = secretCodes.get(json.getString("authenticationKey"));
            account = userId != null ? accounts.get(userId) : null;
        } else {
            account = byUsername(json.optString("username"));
            if (account != null && (account.password == null || !account.password.equals(json.optString("password")))) {
                account = null;
            }
        }
        if (account == null || "ANONYMOUS".equals(account.userType)) return error(401, "Unauthorized");
        if (account.requiredAction != null) {
            return json(423, new JSONObject().put("requiredAction",
                    new JSONObject().put("type", account.requiredAction).put("token", account.actionToken)));
        }
        return ok(userJson(account));
    }

    private Response updateUser(final Account account, final JSONObject json) throws JSONException {
        if (account == null) return error(401, "Unauthorized");
        if (account.password == null || !account.password.equals(json.optString("currentPassword"))) {
            return error(401, "wrong password");
        }
        if (json.has("newUsername")) {
            Account other = byUsername(json.getString("newUsername"));
            if (other != null && other != account) return error(409, "username taken");
            account.username = json.getString("newUsername");
        }
        if (json.has("newEmail")) {
            Account other = byEmail(json.getString("newEmail"));
            if (other != null && other != account) return error(409, "email taken");
            account.email = json.getString("newEmail");
        }
        if (json.has("newPassword")) {
            account.password = json.getString("newPassword");
        }
        return ok(userJson(account));
    }

    private JSONObject userJson(final Account account) throws JSONException {
        JSONObject json = tokens(account)
                .put("userId", account.userId)
                .put("username", account.username)
                .put("userType", account.userType);
        if (account.email != null) json.put("email", account.email);
        return json;
    }

    private JSONObject tokens(final Account account) throws JSONException {
        String accessToken = jwt(account);
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, account.userId);
        refreshTokens.put(refreshToken, account.userId);
        return new JSONObject().put("accessToken", accessToken).put("refreshToken", refreshToken);
    }

    /** An unsigned JWT (alg none) with the claims the app reads: sub, name, email, roles, exp. */
    private static String jwt(final Account account) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        JSONObject payload = new JSONObject()
                .put("jti", UUID.randomUUID().toString())
                .put("sub", account.userId)
                .put("preferred_username", account.username)
                .put("realm_access", new JSONObject().put("roles", new JSONArray(account.roles)))
                .put("iat", now)
                .put("exp", now + 3600);
        if (account.email != null) payload.put("email", account.email);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        // The token's third part is the fixed text "unsigned", where the JWT standard's unsecured
        // form (alg none) leaves that part empty, and nothing in it is signed, so a reader that
        // checks JWT signatures rejects it.
        return encoder.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8))
                + ".unsigned";
    }

    private Response profile(final Account account) throws JSONException {
        JSONArray visited = new JSONArray();
        for (Map.Entry<Long, Date> entry : account.visitedSubjects.entrySet()) {
            visited.put(new JSONObject().put("subjectId", entry.getKey()).put("platform", "LANGUAGES")
                    .put("visitedAt", format("yyyy-MM-dd'T'HH:mm:ss", entry.getValue())));
        }
        JSONObject representations = new JSONObject();
        JSONArray bodies = course.getJSONObject("avatar").getJSONArray("bodies");
        for (int i = 0; i < bodies.length(); i++) {
            representations.put(bodies.getJSONObject(i).getString("type"), bodies.getJSONObject(i).getLong("id"));
        }
        return ok(new JSONObject()
                .put("id", account.profileId)
                .put("languageCode", account.languageCode != null ? account.languageCode : "en")
                .put("consents", account.consents)
                .put("visitedSubjects", visited)
                .put("balance", account.balance)
                .put("activatedRepresentationTypes", representations));
    }

    private Set<Long> dressed(final Account account, final long bodyId) {
        if (!account.dressed.containsKey(bodyId)) account.dressed.put(bodyId, new HashSet<Long>());
        return account.dressed.get(bodyId);
    }

    private JSONObject itemJson(final long itemId) throws JSONException {
        JSONObject item = find(course.getJSONObject("avatar").getJSONArray("items"), itemId);
        return new JSONObject().put("id", itemId).put("name", item.getString("name"))
                .put("price", item.getDouble("price")).put("assetId", item.getLong("assetId"));
    }

    private long coachMessage(final String text) {
        long messageId = nextCoachId++;
        messages.put(messageId, text);
        return messageId;
    }

    /** The message with a capital first letter and a closing full stop when it has none. */
    private static String corrected(final String message) {
        String text = message.trim();
        if (text.isEmpty()) return text;
        text = Character.toUpperCase(text.charAt(0)) + text.substring(1);
        return text.matches(".*[.!?]$") ? text : text + ".";
    }

    // ---- scores ----

    /** Stores a result; virtual money grows by what the lesson's best fifths grew by. */
    private void record(final Account account, final long contentUnitId, final double score) {
        if (contentUnitId == 0) return;
        ScoreEntry before = best(account.userId, contentUnitId, null, null);
        int fifths = fifths(score);
        scores.add(new ScoreEntry(account.userId, contentUnitId, score, fifths, new Date()));
        int old = before != null ? before.fifths : 0;
        if (fifths > old) account.balance += fifths - old;
    }

    /** The app's scale: 100 % gives 5 fifths, then 95, 90, 85 and 80 % give 4 to 1. */
    private static int fifths(final double score) {
        if (score >= 1.0) return 5;
        if (score >= 0.95) return 4;
        if (score >= 0.9) return 3;
        if (score >= 0.85) return 2;
        if (score >= 0.8) return 1;
        return 0;
    }

    private ScoreEntry best(final String userId, final long contentUnitId, final Date from, final Date to) {
        ScoreEntry best = null;
        for (ScoreEntry entry : scores) {
            if (entry.userId.equals(userId) && entry.contentUnitId == contentUnitId
                    && (from == null || !entry.reportedAt.before(from)) && (to == null || entry.reportedAt.before(to))
                    && (best == null || entry.score > best.score)) {
                best = entry;
            }
        }
        return best;
    }

    /** Sum of the best fifths per lesson of the language reported in [from, to). */
    private int sumFifths(final String userId, final String language, final Date from, final Date to) throws JSONException {
        Set<Long> lessons = new HashSet<>();
        for (ScoreEntry entry : scores) {
            JSONObject[] found = contentUnit(entry.contentUnitId);
            if (entry.userId.equals(userId) && found != null && found[0].getString("languageCode").equals(language)) {
                lessons.add(entry.contentUnitId);
            }
        }
        int sum = 0;
        for (Long lesson : lessons) {
            ScoreEntry best = best(userId, lesson, from, to);
            if (best != null) sum += best.fifths;
        }
        return sum;
    }

    /** Users with results in the language (and the caller), best first. */
    private List<Account> ranking(final String language, final int monthOffset, final Account caller) throws JSONException {
        final Date[] month = month(monthOffset);
        final Map<Account, Integer> sums = new LinkedHashMap<>();
        for (Account account : accounts.values()) {
            int sum = sumFifths(account.userId, language, month[0], month[1]);
            if (sum > 0 || account == caller) sums.put(account, sum);
        }
        List<Account> ranked = new ArrayList<>(sums.keySet());
        Collections.sort(ranked, (a, b) -> sums.get(b) - sums.get(a));
        return ranked;
    }

    private static Date[] month(final int monthOffset) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        startOfDay(calendar);
        calendar.add(Calendar.MONTH, monthOffset);
        Date from = calendar.getTime();
        calendar.add(Calendar.MONTH, 1);
        return new Date[]{from, calendar.getTime()};
    }

    private static Date daysAgo(final int days) {
        Calendar calendar = Calendar.getInstance();
        startOfDay(calendar);
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTime();
    }

    private static void startOfDay(final Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    // ---- course ----

    private List<JSONObject> subjects() throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < course.getJSONArray("subjects").length(); i++) list.add(course.getJSONArray("subjects").getJSONObject(i));
        return list;
    }

    private JSONObject subject(final long id) throws JSONException {
        return find(course.getJSONArray("subjects"), id);
    }

    /** Subject, chapter and content unit (a chapter's test too) of a content unit id, or null. */
    private JSONObject[] contentUnit(final long id) throws JSONException {
        for (JSONObject subject : subjects()) {
            JSONArray chapters = subject.getJSONArray("chapters");
            for (int i = 0; i < chapters.length(); i++) {
                JSONObject chapter = chapters.getJSONObject(i);
                JSONObject unit = find(chapter.getJSONArray("contentUnits"), id);
                if (unit == null && chapter.has("test") && chapter.getJSONObject("test").getLong("id") == id) unit = chapter.getJSONObject("test");
                if (unit != null) return new JSONObject[]{subject, chapter, unit};
            }
        }
        return null;
    }

    private static JSONObject find(final JSONArray array, final long id) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getLong("id") == id) return array.getJSONObject(i);
        }
        return null;
    }

    private JSONObject subjectJson(final JSONObject subject) throws JSONException {
        return new JSONObject()
                .put("id", subject.getLong("id"))
                .put("index", subject.getInt("index"))
                .put("title", subject.getString("title"))
                .put("languageCode", subject.getString("languageCode"))
                .put("pathColor", subject.getString("pathColor"))
                .put("mobileBackgroundUrl", fileUrl(subject.getLong("imageAssetId")))
                .put("status", subject.getString("status"))
                .put("platformType", "LANGUAGES")
                .put("updatedAt", course.getString("updatedAt"))
                .put("contentLastUpdatedAt", course.getString("updatedAt"));
    }

    private JSONObject chapterJson(final JSONObject subject, final JSONObject chapter) throws JSONException {
        JSONArray units = new JSONArray();
        for (int i = 0; i < chapter.getJSONArray("contentUnits").length(); i++) {
            units.put(contentUnitJson(chapter.getJSONArray("contentUnits").getJSONObject(i)));
        }
        JSONObject embedded = new JSONObject().put("contentUnits", units);
        if (chapter.has("test")) embedded.put("test", contentUnitJson(chapter.getJSONObject("test")));
        return new JSONObject()
                .put("id", chapter.getLong("id"))
                .put("index", chapter.getInt("index"))
                .put("subjectId", subject.getLong("id"))
                .put("title", chapter.getString("title"))
                .put("section", chapter.getString("section"))
                .put("iconUrl", fileUrl(chapter.getLong("iconAssetId")))
                .put("status", chapter.getString("status"))
                .put("updatedAt", chapterUpdates.getOrDefault(chapter.getLong("id"), course.getString("updatedAt")))
                .put("contentLastUpdatedAt", chapterUpdates.getOrDefault(chapter.getLong("id"), course.getString("updatedAt")))
                .put("_embedded", embedded);
    }

    private JSONObject contentUnitJson(final JSONObject unit) throws JSONException {
        long id = unit.getLong("id");
        JSONArray keywords = new JSONArray();
        for (int i = 0; i < unit.getJSONArray("keywords").length(); i++) {
            keywords.put(new JSONObject().put("id", id * 100 + i).put("keywordOrder", i)
                    .put("type", JSONObject.NULL).put("text", unit.getJSONArray("keywords").getString(i)));
        }
        JSONArray slides = course.getJSONObject("slides").optJSONArray(String.valueOf(id));
        JSONObject json = new JSONObject()
                .put("id", id)
                .put("index", unit.getInt("index"))
                .put("title", unit.getString("title"))
                .put("method", unit.getString("method"))
                .put("activityId", "activity-" + id)
                .put("status", unit.getString("status"))
                .put("updatedAt", course.getString("updatedAt"))
                .put("_embedded", new JSONObject().put("keywords", keywords));
        // a unit without slides has no slideshow: a storyline lesson has its web page instead, any other comes without content
        if (slides != null) json.put("slideshowId", 1000 + id).put("previewImageId", slides.getJSONObject(0).getLong("assetId"));
        if (unit.has("storyline")) json.put("storylineId", 2000 + id);
        return json;
    }

    private JSONArray testIds(final JSONObject subject) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray chapters = subject.getJSONArray("chapters");
        for (int i = 0; i < chapters.length(); i++) {
            if (chapters.getJSONObject(i).has("test")) {
                list.put(new JSONObject().put("chapterId", chapters.getJSONObject(i).getLong("id"))
                        .put("testId", chapters.getJSONObject(i).getJSONObject("test").getLong("id")));
            }
        }
        return list;
    }

    private JSONObject index(final String language) throws JSONException {
        JSONArray subjectIndex = new JSONArray();
        for (JSONObject subject : subjects()) {
            if (!subject.getString("languageCode").equals(language)) continue;
            JSONArray chapterIndex = new JSONArray();
            JSONArray chapters = subject.getJSONArray("chapters");
            for (int i = 0; i < chapters.length(); i++) {
                JSONObject chapter = chapters.getJSONObject(i);
                // the search index holds what students see: published chapters and units
                if (!chapter.getString("status").equals("PUBLISHED")) continue;
                JSONObject byMethod = new JSONObject();
                for (int j = 0; j < chapter.getJSONArray("contentUnits").length(); j++) {
                    JSONObject unit = chapter.getJSONArray("contentUnits").getJSONObject(j);
                    if (!unit.getString("status").equals("PUBLISHED")) continue;
                    if (!byMethod.has(unit.getString("method"))) byMethod.put(unit.getString("method"), new JSONArray());
                    byMethod.getJSONArray(unit.getString("method")).put(new JSONObject()
                            .put("id", unit.getLong("id")).put("chapterId", chapter.getLong("id"))
                            .put("title", unit.getString("title")).put("method", unit.getString("method"))
                            .put("keywords", unit.getJSONArray("keywords")));
                }
                chapterIndex.put(new JSONObject()
                        .put("id", chapter.getLong("id")).put("index", chapter.getInt("index"))
                        .put("section", chapter.getString("section")).put("subjectId", subject.getLong("id"))
                        .put("title", chapter.getString("title")).put("iconUrl", fileUrl(chapter.getLong("iconAssetId")))
                        .put("contentUnitsByMethodIndex", byMethod));
            }
            subjectIndex.put(new JSONObject()
                    .put("id", subject.getLong("id")).put("index", subject.getInt("index"))
                    .put("languageCode", language).put("title", subject.getString("title"))
                    .put("chapterIndex", chapterIndex));
        }
        return new JSONObject().put("languageCode", language).put("subjectIndex", subjectIndex);
    }

    private JSONArray keyboards(final String code) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < course.getJSONArray("keyboards").length(); i++) {
            JSONObject keyboard = course.getJSONArray("keyboards").getJSONObject(i);
            if (code != null && !keyboard.getString("languageCode").equals(code)) continue;
            list.put(new JSONObject(keyboard.toString()).put("updatedAt", course.getString("updatedAt").replace(' ', 'T')));
        }
        return list;
    }

    /**
     * The slideshow a player reads (the consumerkit parser's form) for slideshow id 1000 + content
     * unit id; its images are listed in assetExtensionsMapping.
     */
    private JSONObject slideshow(final long slideshowId) throws JSONException {
        long unitId = slideshowId - 1000;
        JSONObject[] found = contentUnit(unitId);
        if (found == null) return null;
        JSONArray source = course.getJSONObject("slides").getJSONArray(String.valueOf(unitId));
        JSONArray slides = new JSONArray();
        JSONObject extensions = new JSONObject();
        for (int i = 0; i < source.length(); i++) {
            JSONObject from = source.getJSONObject(i);
            long slideId = unitId * 10 + i;
            extensions.put(String.valueOf(from.getLong("assetId")), "png");
            JSONObject image = new JSONObject().put("assetId", from.getLong("assetId")).put("assetTitle", from.optString("assetTitle", from.optString("title")));
            JSONObject slide = new JSONObject()
                    .put("id", slideId)
                    .put("template", from.getString("template"))
                    .put("order", i)
                    .put("image", image);
            if (from.has("options")) {
                JSONArray options = new JSONArray();
                for (int j = 0; j < from.getJSONArray("options").length(); j++) {
                    JSONObject option = from.getJSONArray("options").getJSONObject(j);
                    options.put(new JSONObject().put("id", slideId * 10 + j).put("text", option.getString("text"))
                            .put("expectedSelection", option.getBoolean("correct")));
                }
                slide.put("requiresAnswer", true).put("title", from.getString("title")).put("textOptions", options)
                        .put("layout", "WITH_IMAGE").put("maxScore", 1).put("weight", 1);
            } else {
                slide.put("requiresAnswer", false);
            }
            slides.put(slide);
        }
        JSONObject language = null;
        for (int i = 0; i < course.getJSONArray("languages").length(); i++) {
            JSONObject candidate = course.getJSONArray("languages").getJSONObject(i);
            if (candidate.getString("code").equalsIgnoreCase(found[0].getString("languageCode"))) language = candidate;
        }
        return new JSONObject()
                .put("id", slideshowId)
                .put("contentUnitId", unitId)
                .put("title", found[2].getString("title"))
                .put("progressionType", course.getJSONObject("progressionTypes").getString(String.valueOf(unitId)))
                .put("scoreType", "A")
                .put("properties", new JSONObject().put("quizDuration", "120"))
                .put("offlineBundleAssetId", 8000 + unitId)
                .put("assetExtensionsMapping", extensions)
                .put("_embedded", new JSONObject()
                        .put("language", new JSONObject().put("name", language != null ? language.getString("name") : "English"))
                        .put("slides", slides));
    }

    /** data.json plus assets/<id>.png, as the player unpacks an offline bundle. */
    private byte[] slideshowBundle(final long slideshowId) throws JSONException, IOException {
        JSONObject slideshow = slideshow(slideshowId);
        if (slideshow == null) return null;
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("data.json", slideshow.toString().getBytes(StandardCharsets.UTF_8));
        JSONArray ids = slideshow.getJSONObject("assetExtensionsMapping").names();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            entries.put("assets/" + ids.getString(i) + ".png", png(Long.parseLong(ids.getString(i))));
        }
        return zip(entries);
    }

    /**
     * The files of a storyline lesson (a unit whose "storyline" names its page under /backend/):
     * that page with the lesson's title and the address its xAPI statement goes to filled in; null
     * for any other unit. No request for the page, its resource or its zip names the user, so the
     * address carries a placeholder token that the app's uploader replaces with the user's after a 401.
     */
    private Map<String, byte[]> storyline(final long unitId) throws JSONException, IOException {
        JSONObject[] found = contentUnit(unitId);
        if (found == null || !found[2].has("storyline")) return null;
        String page = found[2].getString("storyline");
        try (InputStream in = Backend.class.getResourceAsStream("/backend/" + page)) {
            String html = new String(readAll(in), StandardCharsets.UTF_8)
                    .replace("{{title}}", found[2].getString("title"))
                    .replace("{{statements}}", getRootUrl() + "/lrsproxy/lrs/data/xAPI/statements?lesson_id=" + unitId + "&token=unknown");
            return Collections.singletonMap(page, html.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The avatar bundle as the app installs it: slot, item, hidden item, body
     * (representationDefinition) and layer lists, and assets/<id>.svg for every picture.
     */
    private byte[] avatarBundle() throws JSONException, IOException {
        JSONObject avatar = course.getJSONObject("avatar");
        JSONArray slots = avatar.getJSONArray("slots");
        JSONArray items = new JSONArray(), hiddenItems = new JSONArray(), bodies = new JSONArray(), layers = new JSONArray();
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (int i = 0; i < slots.length(); i++) entries.put("assets/" + slots.getJSONObject(i).getLong("assetId") + ".svg", svg(slots.getJSONObject(i).getLong("assetId")));
        for (int i = 0; i < avatar.getJSONArray("items").length(); i++) {
            JSONObject item = avatar.getJSONArray("items").getJSONObject(i);
            (item.getBoolean("hidden") ? hiddenItems : items).put(new JSONObject(item.toString()).put("active", true));
            entries.put("assets/" + item.getLong("assetId") + ".svg", svg(item.getLong("assetId")));
        }
        for (int i = 0; i < avatar.getJSONArray("bodies").length(); i++) {
            JSONObject body = avatar.getJSONArray("bodies").getJSONObject(i);
            JSONArray bodySlots = new JSONArray();
            for (int j = 0; j < body.getJSONArray("slotIds").length(); j++) bodySlots.put(find(slots, body.getJSONArray("slotIds").getLong(j)));
            bodies.put(new JSONObject().put("id", body.getLong("id")).put("name", body.getString("name"))
                    .put("type", body.getString("type")).put("assetId", body.getLong("assetId")).put("active", true).put("slots", bodySlots));
            entries.put("assets/" + body.getLong("assetId") + ".svg", svg(body.getLong("assetId")));
            // every item of a slot the body has can be worn on it; its picture there is the item's
            for (int j = 0; j < avatar.getJSONArray("items").length(); j++) {
                JSONObject item = avatar.getJSONArray("items").getJSONObject(j);
                if (find(bodySlots, item.getLong("slotId")) != null) {
                    layers.put(new JSONObject().put("layerId", body.getLong("id") * 1000 + item.getLong("id"))
                            .put("representationDefinitionId", body.getLong("id")).put("itemId", item.getLong("id"))
                            .put("layerAssetId", item.getLong("assetId")));
                }
            }
        }
        entries.put("slot.json", new JSONObject().put("slots", slots).toString().getBytes(StandardCharsets.UTF_8));
        entries.put("item.json", new JSONObject().put("items", items).toString().getBytes(StandardCharsets.UTF_8));
        entries.put("hiddenItem.json", new JSONObject().put("items", hiddenItems).toString().getBytes(StandardCharsets.UTF_8));
        entries.put("representationDefinition.json", new JSONObject().put("representationDefinitions", bodies).toString().getBytes(StandardCharsets.UTF_8));
        entries.put("layer.json", new JSONObject().put("layers", layers).toString().getBytes(StandardCharsets.UTF_8));
        return zip(entries);
    }

    // ---- files ----

    private boolean isZip(final long assetId) {
        return assetId == course.optJSONObject("avatar").optLong("assetId") || (assetId > 8000 && assetId < 9000) || isKit(assetId);
    }

    private String fileUrl(final long assetId) {
        return getRootUrl() + "/files/assets/" + assetId + (isZip(assetId) ? ".zip" : isAudio(assetId) ? ".wav" : ".png");
    }

    /** Content of an asset: a bundle zip (a lesson's storyline or slideshow), the web player's zip, a sound or a plain picture (any other id in the 9000s). */
    private byte[] file(final long assetId) throws JSONException, IOException {
        if (assetId == course.optJSONObject("avatar").optLong("assetId")) return avatarBundle();
        if (isKit(assetId)) return kitZip();
        if (isAudio(assetId)) return wav();
        if (isZip(assetId)) {
            Map<String, byte[]> storyline = storyline(assetId - 8000);
            return storyline != null ? zip(storyline) : slideshowBundle(assetId - 8000 + 1000);
        }
        return assetId >= 9000 && assetId < 10000 ? png(assetId) : null;
    }

    private static final int[] COLORS = {0x3F51B5, 0x009688, 0xFF9800, 0xE91E63, 0x8BC34A, 0x795548};

    /** A 16x16 PNG of one colour chosen by the id. */
    static byte[] png(final long id) throws IOException {
        int rgb = COLORS[(int) (id % COLORS.length)];
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 16; y++) {
            raw.write(0);
            for (int x = 0; x < 16; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8 & 0xFF);
                raw.write(rgb & 0xFF);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) compressed.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(final ByteArrayOutputStream out, final String type, final byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[]{(byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length});
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        long value = crc.getValue();
        out.write(new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
    }

    /** A square SVG of one colour chosen by the id. */
    private static byte[] svg(final long id) {
        return String.format(Locale.ROOT, "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"64\" height=\"64\" viewBox=\"0 0 64 64\"><rect width=\"64\" height=\"64\" fill=\"#%06X\"/></svg>",
                COLORS[(int) (id % COLORS.length)]).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] zip(final Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    // ---- web player library, game packs, sounds and documents ----

    /** Tag -> id of the library version active under it (null: none), as the course starts them. */
    private Map<String, Long> kitTags() throws JSONException {
        if (kitTags == null) {
            kitTags = new LinkedHashMap<>();
            JSONObject tags = course.getJSONObject("consumerKit").getJSONObject("tags");
            for (java.util.Iterator<String> names = tags.keys(); names.hasNext(); ) {
                String tag = names.next();
                kitTags.put(tag, tags.isNull(tag) ? null : tags.getLong(tag));
            }
        }
        return kitTags;
    }

    private JSONObject kitLibraryJson(final JSONObject library) throws JSONException {
        JSONArray tags = new JSONArray();
        for (Map.Entry<String, Long> tag : kitTags().entrySet()) {
            if (Long.valueOf(library.getLong("id")).equals(tag.getValue())) tags.put(tag.getKey());
        }
        return new JSONObject().put("id", library.getLong("id")).put("version", library.getString("version"))
                .put("library", "consumerkit").put("assetId", library.getLong("assetId")).put("tags", tags)
                .put("createdAt", course.getString("updatedAt").replace(' ', 'T'));
    }

    private boolean isKit(final long assetId) {
        JSONArray libraries = course.optJSONObject("consumerKit").optJSONArray("libraries");
        for (int i = 0; i < libraries.length(); i++) if (libraries.optJSONObject(i).optLong("assetId") == assetId) return true;
        return false;
    }

    /** A version of the web player: the bundled plain page (res/raw, on the class path under /backend). */
    private static byte[] kitZip() throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream("/backend/consumer_kit_wrapper.zip")) {
            return readAll(in);
        }
    }

    private JSONObject gamePackJson(final JSONObject pack) throws JSONException {
        JSONArray assets = new JSONArray();
        for (int i = 0; i < pack.getJSONArray("assetIds").length(); i++) assets.put(new JSONObject().put("assetId", pack.getJSONArray("assetIds").getLong(i)));
        return new JSONObject().put("id", pack.getLong("id")).put("tag", pack.getString("tag")).put("name", pack.getString("name"))
                .put("latestUpdate", course.getString("updatedAt").replace(' ', 'T') + ".000000").put("assets", assets);
    }

    private boolean isAudio(final long assetId) {
        JSONArray sounds = course.optJSONArray("audioFeedbacks");
        for (int i = 0; i < sounds.length(); i++) if (sounds.optJSONObject(i).optLong("assetId") == assetId) return true;
        return false;
    }

    /** A tenth of a second of silence: a WAV file, 8 kHz, 8 bit, mono. */
    private static byte[] wav() {
        int samples = 800;
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        while (wav.hasRemaining()) wav.put((byte) 128);
        return wav.array();
    }

    /** A one-page PDF that shows the title. */
    private static byte[] pdf(final String title) {
        String text = "BT /F1 24 Tf 72 720 Td (" + title + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    // ---- http helpers ----

    private static String param(final IHTTPSession session, final String name) {
        List<String> values = session.getParameters().get(name);
        return values != null && !values.isEmpty() ? values.get(0) : "";
    }

    private static String readBody(final IHTTPSession session) throws IOException {
        String length = session.getHeaders().get("content-length");
        if (length == null) return "";
        byte[] body = new byte[Integer.parseInt(length)];
        int read = 0;
        while (read < body.length) {
            int n = session.getInputStream().read(body, read, body.length - read);
            if (n < 0) break;
            read += n;
        }
        return new String(body, 0, read, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(final InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static String format(final String pattern, final Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static Response.IStatus status(final int code) {
        return new Response.IStatus() {
            @Override
            public String getDescription() {
                // The status line's reason text is only "OK" (codes below 300) or "Error", where
                // NanoHTTPD's own Response.Status gives the standard phrase, such as "404 Not
                // Found" or "201 Created". A client that reads only the numeric code sees no
                // difference.
                return code + " " + (code < 300 ? "OK" : "Error");
            }

            @Override
            public int getRequestStatus() {
                return code;
            }
        };
    }

    private static Response ok(final Object json) {
        return json(200, json);
    }

    private static Response json(final int code, final Object json) {
        return newFixedLengthResponse(status(code), "application/json", json.toString());
    }

    private static Response error(final int code, final String message) {
        try {
            return json(code, new JSONObject().put("status", code).put("error", message));
        } catch (JSONException e) {
            return json(code, "{}");
        }
    }

    /** Files change with the course only: they carry its date, which the app compares with its copy's. */
    private Response lastModified(final Response response) throws JSONException, java.text.ParseException {
        SimpleDateFormat parse = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        parse.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat format = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        response.addHeader("Last-Modified", format.format(parse.parse(course.getString("updatedAt"))));
        return response;
    }

    private static Response text(final String text) {
        return newFixedLengthResponse(status(200), "text/plain", text);
    }

    private static Response bytes(final String mimeType, final byte[] content) {
        return newFixedLengthResponse(status(200), mimeType, new java.io.ByteArrayInputStream(content), content.length);
    }
}
