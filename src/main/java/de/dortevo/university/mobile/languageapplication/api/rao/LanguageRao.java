/*
 * Fetches two language lists from different endpoints with different shapes, each with its own
 * cache object and parser. fetchAll expects a bare JSON array and feeds each element to
 * LanguageParser. fetchAllContentLanguages expects an object whose _embedded.languages array is
 * fed to ContentLanguageParser. In both, the full raw response text is cached before parsing, and
 * failures are logged with a method tag and rethrown.
 */
package de.dortevo.university.mobile.languageapplication.api.rao;

import de.dortevo.university.mobile.languageapplication.api.map.ContentLanguageParser;
import de.dortevo.university.mobile.languageapplication.api.map.LanguageParser;
import de.dortevo.university.mobile.languageapplication.cache.cao.ContentLanguageCao;
import de.dortevo.university.mobile.languageapplication.cache.cao.LanguageCao;
import de.dortevo.university.mobile.languageapplication.data.entity.Language;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

public class LanguageRao extends BaseRao {
    private final LanguageCao languageCao;
    private final ContentLanguageCao contentLanguageCao;

    /* instance */

    public LanguageRao(
            final LanguageCao languageCao,
            final ContentLanguageCao contentLanguageCao
    ) {
        this.languageCao = languageCao;
        this.contentLanguageCao = contentLanguageCao;
    }

    /**
     * Delegates with both cache objects, so either constructor fills the two final fields.
     */
    public LanguageRao() {
        this(
                Fi.get(LanguageCao.class),
                Fi.get(ContentLanguageCao.class)
        );
    }

    /* public */

    public List<Language> fetchAll(
            final String apiEndpointLanguages
    ) throws Exception {
        try {
            return doFetchAll(
                    apiEndpointLanguages
            );
        } catch (Exception e) {
            logException(e, "LanguageRao::fetchAll");
            throw e;
        }
    }

    /* private */

    private List<Language> doFetchAll(
            final String apiEndpointLanguages
    ) throws Exception {
        Request request = new Request.Builder()
                .url(
                        apiEndpointLanguages
                )
                .build();

        Response response = getResponse(request);

        String responseString = getResponseString(response);
        // A body that is not a top-level array throws here, before anything is cached.
        JSONArray jsonArray = new JSONArray(responseString);

        List<Language> list = new ArrayList<>();
        LanguageParser parser = new LanguageParser();

        // The raw text goes to languageCao; content languages are cached through
        // contentLanguageCao instead.
        languageCao.cache(
                responseString
        );

        int i, l;
        // Each element must be a JSON object; an element that is not an object throws and aborts
        // the whole fetch after the cache has already been written.
        for (i = 0, l = jsonArray.length(); i < l; i++) {
            list.add(
                    parser.parse(
                            jsonArray.getJSONObject(i)
                    )
            );
        }
        return list;
    }

    public List<Language> fetchAllContentLanguages(
            final String apiEndpointContentLanguages
    ) throws Exception {
        try {
            return doFetchAllContentLanguages(
                    apiEndpointContentLanguages
            );
        } catch (Exception e) {
            logException(e, "LanguageRao::fetchAllContentLanguages");
            throw e;
        }
    }

    /* private */

    private List<Language> doFetchAllContentLanguages(
            final String apiEndpointContentLanguages
    ) throws Exception {
        Request request = new Request.Builder()
                .url(
                        apiEndpointContentLanguages
                )
                .build();

        Response response = getResponse(request);

        String responseString = getResponseString(response);
        JSONObject jsonObject = new JSONObject(responseString);

        // The list is nested under _embedded and then languages; if either key is missing,
        // getJSONObject or getJSONArray throws and nothing is cached.
        JSONObject embedded = jsonObject.getJSONObject(
                "_embedded"
        );

        JSONArray jsonArray = embedded.getJSONArray(
                "languages"
        );

        List<Language> list = new ArrayList<>();
        ContentLanguageParser parser = new ContentLanguageParser();

        // The whole response object is cached, including the wrapper around the languages array,
        // not just the array itself.
        contentLanguageCao.cache(
                responseString
        );

        int i, l;
        // Elements are parsed in array order, so the returned list keeps the server's ordering.
        for (i = 0, l = jsonArray.length(); i < l; i++) {
            list.add(
                    parser.parse(
                            jsonArray.getJSONObject(i)
                    )
            );
        }
        return list;
    }
}
