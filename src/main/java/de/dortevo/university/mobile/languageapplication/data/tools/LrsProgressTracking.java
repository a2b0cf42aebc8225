/*
 * Static helpers for relaying learning-record and slideshow-score requests. They classify URLs by
 * substring, derive probe URLs, rewrite loaded JavaScript bundles, pull ids, tokens and content
 * types out of JSON bodies, query strings and a JSON-like headers string, and score answer sets
 * through ScoreCalculator. Stored requests are LrsProgress records whose headers are a JSON-object
 * string; replaceToken and appendHeaders rewrite that string with regular expressions. toFailed
 * and toRegular move a record between its pending and failed forms. Most extractors swallow parse
 * errors and return 0, null or a default instead.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

import com.dortevo.university.statistic.core.ScoreCalculator;
import com.dortevo.university.statistic.core.dto.CalculationType;
import com.dortevo.university.statistic.core.dto.SlideScore;
import com.dortevo.university.statistic.core.dto.SlideshowScore;
import com.dortevo.university.statistic.core.dto.SlideshowScoreResult;

import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgressFailed;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LrsProgressTracking {

    /**
     * The needles are matched anywhere in the URL with contains, not as whole path segments.
     */
    public static final String LRS_URL_NEEDLE = "lrs";
    public static final String CONSUMER_KIT_SLIDESHOW_URL_NEEDLE = "/media/api/v1/slideshows/";
    public static final String CONSUMER_KIT_RESULT_URL_NEEDLE = "scores/universal";

    public static final String AUTHORIZATION_HEADER_KEY = "Authorization";
    public static final String HOST_HEADER_KEY = "Host";
    public static final String HOST_CLIENT_IP_HEADER_KEY = "http-client-ip";
    public static final String REMOTE_ADDRESS_HEADER_KEY = "remote-addr";
    public static final String USER_AGENT_HEADER_KEY = "user-agent";

    public static final String ORIGINAL_REQUEST_URL_HEADER_KEY = "Original-Request-Url";
    public static final String ORIGINAL_REQUEST_METHOD_HEADER_KEY = "Original-Request-Method";
    public static final String ORIGINAL_REQUEST_USER_ID_HEADER_KEY = "Original-Request-User-Id";

    /**
     * Stored lowercase because cleanupHeaders lowercases each key before lookup; Authorization is
     * not listed, so it survives cleanup.
     */
    public static final List<String> CLEANUP_HEADERS = Arrays.asList(
        "token".toLowerCase(Locale.ROOT),
        HOST_HEADER_KEY.toLowerCase(Locale.ROOT),
        HOST_CLIENT_IP_HEADER_KEY.toLowerCase(Locale.ROOT),
        REMOTE_ADDRESS_HEADER_KEY.toLowerCase(Locale.ROOT),
        USER_AGENT_HEADER_KEY.toLowerCase(Locale.ROOT),
        ORIGINAL_REQUEST_URL_HEADER_KEY.toLowerCase(Locale.ROOT),
        ORIGINAL_REQUEST_METHOD_HEADER_KEY.toLowerCase(Locale.ROOT),
        ORIGINAL_REQUEST_USER_ID_HEADER_KEY.toLowerCase(Locale.ROOT)
    );

    private LrsProgressTracking() {
    }

    /**
     * baseUrl must be non-null, or contains throws NullPointerException; the same holds for the
     * two checks below.
     */
    public static boolean isLrsUrl(final String baseUrl) {
        return baseUrl.contains(LRS_URL_NEEDLE);
    }

    public static boolean isConsumerKitSlideshowUrl(final String baseUrl) {
        return baseUrl.contains(CONSUMER_KIT_SLIDESHOW_URL_NEEDLE);
    }

    public static boolean isConsumerKitResultUrl(final String baseUrl) {
        return baseUrl.contains(CONSUMER_KIT_RESULT_URL_NEEDLE);
    }

    public static String getIsOnlineUrl(final String lrsBaseUrl) {
        if (isLrsUrl(lrsBaseUrl)) {
            return getAboutUrl(lrsBaseUrl);
        } else {
            return getRootUrl(lrsBaseUrl);
        }
    }

    public static String getAboutUrl(final String url) {
        return url.replaceAll("(.+)/[^/]+", "$1/about");
    }

    public static String getRootUrl(final String url) {
        return url.replaceAll("(.+)/[^/]+", "$1/");
    }

    /**
     * Literal replacements of every occurrence: the file-protocol test becomes a constant false,
     * and the http/https scheme pattern is widened to any lowercase scheme. Fragments that are
     * absent leave the content unchanged.
     */
    public static String patchAppMinJs(final String content) {
        if (content == null) {
            return null;
        }

        return content
            .replace("=/file/.test(window.location.protocol)", "=false")
            .replace("^(https?:)//", "^([a-z]+:)//");
    }

    /**
     * Adds a null check on t before the t[0].err access, on top of the two rewrites used for the
     * app script.
     */
    public static String patchDsBootstrapMinJs(final String content) {
        if (content == null) {
            return null;
        }

        return content
            .replace("null!=t[0].err", "null!=t&&null!=t[0].err")
            .replace("=/file/.test(window.location.protocol)", "=false")
            .replace("^(https?:)//", "^([a-z]+:)//");
    }

    /**
     * Applies exactly the same three replacements as patchDsBootstrapMinJs.
     */
    public static String patchBootstrapperMinJs(final String content) {
        if (content == null) {
            return null;
        }

        return content
            .replace("null!=t[0].err", "null!=t&&null!=t[0].err")
            .replace("=/file/.test(window.location.protocol)", "=false")
            .replace("^(https?:)//", "^([a-z]+:)//");
    }

    /**
     * Only the scheme pattern is widened here; this script gets no file-protocol or null-check
     * rewrite.
     */
    public static String patchScormDriverJs(final String content) {
        if (content == null) {
            return null;
        }

        return content
            .replace("^(https?:)//", "^([a-z]+:)//");
    }

    /**
     * Expects {"answers":[...]}, where each answer needs numeric maxScore and weight. A missing
     * one, or malformed JSON, turns the whole result into null rather than skipping that answer.
     */
    public static SlideshowScoreResult getFinalResult(final String answers, final String type) {
        JSONObject answer;
        int numberOfAnswers;
        double score;

        try {
            JSONArray as = new JSONObject(answers).getJSONArray("answers");
            numberOfAnswers = as.length();

            List<SlideScore> result = new ArrayList<>();
            for (int i = 0; i < numberOfAnswers; i++) {
                answer = as.getJSONObject(i);

                // -1 serves as the absent marker, so an explicit score of -1 is also passed to
                // SlideScore as null. A correct flag counts when it is boolean true or the integer
                // 1.
                score = answer.optDouble("score", -1);
                result.add(new SlideScore(
                    answer.optBoolean("correct", false) || answer.optInt("correct", 0) == 1,
                    Double.compare(score, -1) == 0 ? null : score,
                    answer.getDouble("maxScore"),
                    answer.getDouble("weight")
                ));
            }

            // Only QUIZ and QUIZ_UNLIMITED set the quiz flag; the calculator receives just that
            // boolean, not the type.
            CalculationType calculationType = getCalculationType(type);
            boolean isQuiz = isQuiz(calculationType);

            return new ScoreCalculator().calculate(new SlideshowScore(result, isQuiz));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Exact, case-sensitive match: null, "quiz" or any other string gives DEFAULT.
     */
    public static CalculationType getCalculationType(final String type) {
        if (type != null && type.equals("QUIZ")) {
            return CalculationType.QUIZ;
        }

        if (type != null && type.equals("QUIZ_UNLIMITED")) {
            return CalculationType.QUIZ_UNLIMITED;
        }

        return CalculationType.DEFAULT;
    }

    public static boolean isQuiz(final CalculationType calculationType) {
        return calculationType == CalculationType.QUIZ || calculationType == CalculationType.QUIZ_UNLIMITED;
    }

    /**
     * Reads result.score.scaled from a JSON body, and a result whose completion is present and
     * false scores 0. If a JSON error occurs, the body is parsed as a form-encoded query and, when
     * it has a content parameter, this method runs again on that value; otherwise the score is 0.
     */
    public static double getFinalResultPercentage(final String consumerRequestBody) {
        double score;

        try {
            final JSONObject answers = new JSONObject(consumerRequestBody);
            if (
                answers.getJSONObject("result").has("completion") &&
                !answers.getJSONObject("result").getBoolean("completion")
            ) {
                score = 0;
            } else {
                score = answers.getJSONObject("result").getJSONObject("score").getDouble("scaled");
            }
        } catch (NullPointerException | JSONException e) {
            // A NullPointerException goes straight to 0, without the form-encoded retry.
            if (e instanceof JSONException) {
                final Map<String, String> parameters = parseParameters(consumerRequestBody);
                if (parameters.containsKey("content")) {
                    return getFinalResultPercentage(parameters.get("content"));
                }
            }

            score = 0;
        }

        return score;
    }

    /**
     * Decodes the whole query before splitting on '&' and '='. Pairs that do not split into
     * exactly two pieces, such as "a=" or "a=b=c", are dropped, and a repeated key keeps its last
     * value. A decoding failure, including null input, yields an empty map.
     */
    public static Map<String, String> parseParameters(final String encodedQuery) {
        final Map<String, String> result = new HashMap<>();
        String decodedQuery;

        try {
            decodedQuery = URLDecoder.decode(encodedQuery, StandardCharsets.UTF_8.name());
            final String[] parameters = decodedQuery.split("&");
            String[] parameter;
            for (int i = 0; i < parameters.length; i++) {
                parameter = parameters[i].split("=");
                if (parameter.length == 2) {
                    result.put(parameter[0], parameter[1]);
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * A missing key, a non-numeric value or invalid JSON all give 0, so 0 cannot be told apart
     * from an absent id; the same holds for the content unit id below.
     */
    public static long getSlideshowIdFromJson(final String postData) {
        long slideshowId;
        try {
            JSONObject jsonObject = new JSONObject(postData);
            slideshowId = jsonObject.getLong("slideshowId");
        } catch (Exception ex) {
            slideshowId = 0;
        }
        return slideshowId;
    }

    public static long getContentUnitIdFromJson(final String postData) {
        long contentUnitId;
        try {
            JSONObject jsonObject = new JSONObject(postData);
            contentUnitId = jsonObject.getLong("contentUnitId");
        } catch (Exception ex) {
            contentUnitId = 0;
        }
        return contentUnitId;
    }

    /**
     * The greedy prefix takes the last lesson_id occurrence, e.g. "...?lesson_id=17&x=1" gives 17.
     * Without a match the string is left unchanged, so a bare number like "42" parses directly and
     * anything else gives 0.
     */
    public static long getContentUnitId(final String baseUrl) {
        try {
            final String firstPassword = baseUrl.replaceFirst("^.*lesson_id=([0-9]+).*$", "$1");
            return Long.parseLong(firstPassword);
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Tries the URL first and parses data only when that yields 0, so data may be text with
     * lesson_id=... or a bare number.
     */
    public static long getContentUnitId(final String baseUrl, final String data) {
        long contentUnitId = getContentUnitId(baseUrl);
        if (contentUnitId == 0) {
            contentUnitId = getContentUnitId(data);
        }
        return contentUnitId;
    }

    /**
     * Catches only JSONException, unlike getContentUnitIdFromJson, so other runtime exceptions
     * propagate to the caller.
     */
    public static long getContentUnitIdFromConsumerKitResultRequest(final String requestBody) {
        long contentUnitId;
        try {
            JSONObject result = new JSONObject(requestBody);
            contentUnitId = result.getLong("contentUnitId");
        } catch (JSONException ex) {
            contentUnitId = 0;
        }
        return contentUnitId;
    }

    public static String getTokenFromUrl(final String url) {
        // The token must follow '/', '?' or '&' and ends at the next '&', e.g.
        // ".../x?token=abc&y=1" gives "abc"; url must be non-null.
        final Pattern pattern = Pattern.compile("[/&\\?]token=([^&]+)");
        final Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return null;
        }
    }

    public static String getTokenFromHeaders(final String headers) {
        try {
            // Matches inside the JSON-like headers string with a case-insensitive key and optional
            // spaces before and after ':'. The token stops at a space or quote, e.g.
            // "Authorization": "Bearer abc" gives "abc".
            final Pattern pattern = Pattern.compile("\"Authorization\" *: *\"Bearer ([^ \"]+)\"", Pattern.CASE_INSENSITIVE);
            final Matcher matcher = pattern.matcher(headers);
            if (matcher.find()) {
                return matcher.group(1);
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static String getContentTypeFromHeaders(final String headers, final String defaultValue) {
        try {
            // The header name match is case-insensitive, and the value runs to the next quote; any
            // exception, including null headers, returns defaultValue.
            final Pattern pattern = Pattern.compile("\"Content\\-Type\" *: *\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
            final Matcher matcher = pattern.matcher(headers);
            if (matcher.find()) {
                return matcher.group(1);
            } else {
                return defaultValue;
            }
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * The headers pattern expects the compact, exact-case form "Authorization":"Bearer x" with no
     * spaces. In the URL, every token=... value is replaced up to the next '&'.
     */
    public static LrsProgress replaceToken(final LrsProgress lrsProgress, final String token) {
        return new LrsProgress(
            lrsProgress.id,
            lrsProgress.userId,
            lrsProgress.method,
            lrsProgress.headers.replaceAll("\"Authorization\":\"Bearer ([^ \"]+)\"", "\"Authorization\":\"Bearer " + token + "\""),
            lrsProgress.url.replaceAll("token=([^&]+)", "token=" + token),
            lrsProgress.body,
            lrsProgress.updatedAt
        );
    }

    /**
     * Inserts the new pairs before the last '}' of the headers string, e.g. {"a":"1"} plus b=2
     * gives {"a":"1","b":"2"}. An empty "{}" is rebuilt with joinHeaders so that no leading comma
     * appears.
     */
    public static String appendHeaders(final String headers, final Map<String, String> newHeaders) {
        if (headers == null) {
            return null;
        }

        List<String> keyValues = new ArrayList<>();
        for (Map.Entry<String, String> newHeader : newHeaders.entrySet()) {
            keyValues.add(String.format(
                "\"%s\":\"%s\"",
                newHeader.getKey(),
                newHeader.getValue()
            ));
        }

        if (keyValues.size() > 0) {
            if (headers.trim().equals("{}")) {
                return joinHeaders(newHeaders);
            }
            return headers
                .replaceAll("(.*)\\}", String.format("$1,%s}", Collections.joinStrings(keyValues)));
        } else {
            return headers;
        }
    }

    /**
     * Pair order follows the map's iteration order, which a HashMap does not fix.
     */
    public static String joinHeaders(final Map<String, String> headers) {
        List<String> keyValues = new ArrayList<>();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            keyValues.add(String.format(
                "\"%s\":\"%s\"",
                header.getKey(),
                header.getValue()
            ));
        }
        return String.format("{%s}", Collections.joinStrings(keyValues));
    }

    /**
     * Values are URL-encoded in UTF-8 but keys are not; an entry whose value fails to encode,
     * including a null value, is skipped.
     */
    public static String joinParameters(final Map<String, String> parameters) {
        List<String> keyValues = new ArrayList<>();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            try {
                keyValues.add(String.format(
                    "%s=%s",
                    parameter.getKey(),
                    URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8.name())
                ));
            } catch (Exception ignored) {
            }
        }
        return String.format("%s", Collections.joinStrings(keyValues, "&"));
    }

    /**
     * Returns a new map that keeps the original key case; filtering compares lowercased keys, so
     * "USER-AGENT" and "user-agent" are both dropped.
     */
    public static Map<String, String> cleanupHeaders(final Map<String, String> headers) {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, String> it: headers.entrySet()) {
            String key = it.getKey().toLowerCase(Locale.ROOT);
            if (!CLEANUP_HEADERS.contains(key)) {
                result.put(it.getKey(), it.getValue());
            }
        }

        return result;
    }

    /**
     * Drops the error text and failure time and keeps the id, body and updatedAt unchanged.
     */
    public static LrsProgress toRegular(final LrsProgressFailed lrsProgressFailed) {
        return new LrsProgress(
            lrsProgressFailed.id,
            lrsProgressFailed.userId,
            lrsProgressFailed.method,
            lrsProgressFailed.headers,
            lrsProgressFailed.url,
            lrsProgressFailed.body,
            lrsProgressFailed.updatedAt
        );
    }

    /**
     * Records the current clock as failure time while keeping the original updatedAt.
     */
    public static LrsProgressFailed toFailed(final LrsProgress lrsProgress, final String error) {
        return new LrsProgressFailed(
            lrsProgress.id,
            lrsProgress.userId,
            lrsProgress.method,
            lrsProgress.headers,
            lrsProgress.url,
            lrsProgress.body,
            error,
            lrsProgress.updatedAt,
            new Date()
        );
    }

}
