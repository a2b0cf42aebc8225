/*
 * Holds four base addresses and turns them into one ApiEndpoints value that lists the addresses
 * the app calls. Most entries are the root address with a fixed path appended. Three entries, for
 * translation, languages and keyboards, are passed through unchanged from their own fields. Many
 * entries are URI templates whose placeholders, such as {id}, {?sort,platformType} or
 * {@languageCode}, are left unexpanded here for callers to fill in; AudioFeedbackRao, for example,
 * expands languageCode and audioFeedbackType with Hal.safe. The fields are final and fetch only
 * reads them, so every call to fetch yields the same addresses.
 */
package de.dortevo.university.mobile.languageapplication.api.rao;

import de.dortevo.university.mobile.languageapplication.Settings;
import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;

public class ApiEndpointsRao extends BaseRao {
    /**
     * Prefix for nearly every entry built in fetch. Each appended path starts with a slash, so the
     * root is expected without a trailing slash: root R gives R/content/api/v1/methods.
     */
    private final String rootApi;
    private final String translationApi;
    private final String languagesApi;
    private final String keyboardsApi;

    /**
     * Stores the four addresses as given, with no validation or normalisation. A null root ends up
     * as the text null inside every concatenated address in fetch, while a null translation,
     * languages or keyboards address stays null.
     */
    public ApiEndpointsRao(final String rootApi, final String translationApi, final String languagesApi, final String keyboardsApi) {
        super();

        this.rootApi = rootApi;
        this.translationApi = translationApi;
        this.languagesApi = languagesApi;
        this.keyboardsApi = keyboardsApi;
    }

    /**
     * Copies Settings.rootApiEndpoint when the instance is constructed, so a later reassignment of
     * that setting does not affect this instance. The other three addresses are fixed literals and
     * are not derived from the root.
     */
    public ApiEndpointsRao() {
        this(
                Settings.rootApiEndpoint,
                "https://dictionary-service.example/api/v1/",
                "https://dictionary-service.example/api/v3/applications/APP_ID/env/prod/group/list",
                "https://keyboard-app.example"
        );
    }

    public String getRootApi() {
        return rootApi;
    }

    public String getTranslationApi() {
        return translationApi;
    }

    public String getLanguagesApi() {
        return languagesApi;
    }

    public String getKeyboardsApi() {
        return keyboardsApi;
    }

    /**
     * Builds the value by string concatenation only, and no request is made despite the throws
     * clause. The arguments are positional, so their order must match the ApiEndpoints constructor
     * parameter by parameter. Because every argument is a String, inserting or moving a line
     * shifts each later address into the wrong slot without a compile error. With root R, the
     * second entry becomes R/content/api/v1/subjects/{id}, still holding its {id} placeholder.
     */
    public ApiEndpoints fetch() throws Exception {
        return new ApiEndpoints(
                rootApi + "/content/api/v1/subjects{?sort,platformType}",
                rootApi + "/content/api/v1/subjects/{id}",
                rootApi + "/content/api/v1/subjects/{id}/chapters{?detailed}",
                rootApi + "/content/api/v1/chapters/{id}",
                rootApi + "/content/api/v1/contentunits/{id}",
                rootApi + "/media/api/v1/slideshows/{id}",
                rootApi + "/media/api/v1/slideshows/{id}/offlinebundle",
                rootApi + "/media/api/v1/slideshows/progression/types/",
                rootApi + "/user/api/v2/profiles/",
                rootApi + "/user/api/v2/profiles/visitedsubject",
                rootApi + "/authorization/api/v1/users/anonymous",
                rootApi + "/authorization/api/v1/tokens/anonymous",
                rootApi + "/authorization/api/v1/users",
                rootApi + "/authorization/api/v1/tokens",
                rootApi + "/secret-code/api/v1/secret-code/activate",
                rootApi + "/secret-code/api/v1/secret-code",
                rootApi + "/authorization/api/v1/tokens/refresh",
                rootApi + "/authorization/api/v1/users/batches",
                rootApi + "/authorization/api/v1/users/batches/{id}",
                rootApi + "/authorization/api/v1/users/password",
                rootApi + "/authorization/api/v2/users/available/username/{username}",
                rootApi + "/authorization/api/v2/users/available/email/{email}",
                rootApi + "/gdpr/graphql",
                translationApi,
                languagesApi,
                rootApi + "/media/api/v1/languages",
                rootApi + "/content/api/v1/subjects/testids?languageCode={languageCode}{&chapterIndex}",
                rootApi + "/content/api/v1/subjects/{id}/testids",
                rootApi + "/content/api/v1/subjects/last/updated?courseCode={languageCode}",
                rootApi + "/user/api/v3/groupColor/{*userId}",
                rootApi + "/statistics/api/v1/scores?contentUnitIds={contentUnitIds}",
                rootApi + "/statistics/api/v1/scores/history/from/days/ago/{fromDaysAgo}/to/days/ago/{toDaysAgo}/user/{userId}",
                rootApi + "/statistics/api/v1/scores/universal",
                rootApi + "/media/api/v1/library/{libraryName}?page={page}&size={size}",
                rootApi + "/media/api/v1/library/{libraryName}/active/{tagName}",
                rootApi + "/media/api/v1/library/{libraryName}/{id}/{action}/{tagName}",
                rootApi + "/media/api/v1/library/tag",
                rootApi + "/media/api/v1/library/tag/create/{tagName}",
                rootApi + "/lrsproxy/lrs/data/xAPI/",
                rootApi + "/statistics/api/v1/users/weeklyprogress?languageCode={languageCode}&weekOffset={weekOffset}",
                rootApi + "/statistics/api/v1/users/ranking?languageCode={languageCode}&monthOffset={monthOffset}",
                rootApi + "/statistics/api/v1/users/race?languageCode={languageCode}&monthOffset={monthOffset}",
                rootApi + "/statistics/api/v1/ranking?languageCode={languageCode}&limit={limit}&monthOffset={monthOffset}",
                rootApi + "/statistics/api/v1/ranking/custom?languageCode={languageCode}&monthOffset={monthOffset}&userIds={userIds}",
                rootApi + "/authorization/api/v2/users/details?userIds={userIds}",
                rootApi + "/user/api/v3/nickname/{*userId}",
                rootApi + "/content/api/v1/subjects/{id}/chapters/lastvisited",
                rootApi + "/content/api/v1/contentunits/{id}/visit",
                rootApi + "/content/api/v1/methods",
                rootApi + "/content/api/v1/downloadables?languageCode={languageCode}&platformType={platformType}",
                rootApi + "/content/api/v1/downloadabletypes",
                rootApi + "/user/api/v2/gamification/offline/bundle",
                rootApi + "/user/api/v2/representations/{id}",
                rootApi + "/user/api/v2/representations/{body}/purchased/items",
                rootApi + "/user/api/v2/representations/{body}/items/{item}/purchase",
                rootApi + "/user/api/v2/representations/{body}/items/{item}/wear",
                rootApi + "/user/api/v2/representations/{body}/items/{item}/undress",
                rootApi + "/media/api/v1/assets/{id}",
                rootApi + "/content/api/v1/score/audio/feedback/{@languageCode}?audioFeedbackType={audioFeedbackType}",
                rootApi + "/media/api/v1/storylineresources/{id}",
                keyboardsApi,
                rootApi + "/content/api/v1/language/index?languageCode={languageCode}&platformType={platformType}",
                rootApi + "/media/api/v1/asset/pack/internal/packs/{@tag}",
                rootApi + "/statistics/api/v1/currentPlace?index={index}",
                rootApi + "/authorization/api/v2/users/recover/password/email",
                rootApi + "/secret-code/api/v1/secret-code/reset-password/change",
                rootApi + "/llm/api/v1/chat/start",
                rootApi + "/llm/api/v1/correction/is-correct",
                rootApi + "/llm/api/v1/correction/feedback",
                rootApi + "/llm/api/v1/chat",
                rootApi + "/llm/api/v1/translation",
                rootApi + "/statistics/api/v1/event"
        );
    }
}
