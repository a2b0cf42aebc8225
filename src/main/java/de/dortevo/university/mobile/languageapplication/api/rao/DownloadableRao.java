/*
 * Fetches the downloadable list for a language and parses it with DownloadableParser. It then
 * caches the raw JSON in the DownloadableCao under that language. fetchAll wraps the work, logs
 * failures under a tag and rethrows.
 */
package de.dortevo.university.mobile.languageapplication.api.rao;

import de.dortevo.university.mobile.languageapplication.api.map.DownloadableParser;
import de.dortevo.university.mobile.languageapplication.cache.cao.DownloadableCao;
import de.dortevo.university.mobile.languageapplication.data.entity.Downloadable;

import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

/**
 * Access to api downloadable rao
 */
public class DownloadableRao extends BaseRao {

    private final DownloadableCao downloadableCao;

    /**
     * constructor
     *
     * @param downloadableCao downloadableCao
     */
    public DownloadableRao(final DownloadableCao downloadableCao) {
        // The implicit super() takes the BaseRao collaborators from Fi.
        this.downloadableCao = downloadableCao;
    }

    /**
     * constructor
     */
    public DownloadableRao() {
        this(Fi.get(DownloadableCao.class));
    }

    /**
     * fetch downloadables
     *
     * @param endpoint endpoint
     * @param language language
     * @return downloadables
     * @throws Exception on error
     */
    public List<Downloadable> fetchAll(final String endpoint, final String language) throws Exception {
        try {
            return doFetchAll(endpoint, language);
        } catch (Exception e) {
            logException(e, "DownloadableRao::fetchAll");
            throw e;
        }
    }

    private List<Downloadable> doFetchAll(final String endpoint, final String language) throws Exception {
        final Request request = new Request.Builder().url(endpoint).build();
        final Response response = getResponse(request);

        final String responseString = getResponseString(response);

        final JSONObject downloadableResponse = new JSONObject(responseString);
        final DownloadableParser parser = new DownloadableParser(language);
        // Parsing runs before caching, so if parseO throws, the cache is never written, unlike
        // ChapterRao.fetchAll, which caches first.
        final List<Downloadable> fetchedDownloadable = parser.parseO(downloadableResponse);

        // Stores the raw response text, not the parsed list, keyed by the language string.
        downloadableCao.cache(responseString, language);
        return fetchedDownloadable;
    }

}
