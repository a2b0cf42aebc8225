/*
 * Fetches the downloadable-type list from an endpoint that returns a JSON array. It stores the raw
 * response text in the cache object and returns the list parsed into DownloadableType entities.
 * The public fetchAll wraps the private worker so that any failure is logged with a method tag and
 * then rethrown to the caller.
 */
package de.dortevo.university.mobile.languageapplication.api.rao;

import de.dortevo.university.mobile.languageapplication.api.map.DownloadableTypeParser;
import de.dortevo.university.mobile.languageapplication.cache.cao.DownloadableTypesCao;
import de.dortevo.university.mobile.languageapplication.data.entity.DownloadableType;

import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.jalvavo.instancefactory.Fi;

public class DownloadableTypesRao extends BaseRao {
    private final DownloadableTypesCao downloadableTypesCao;

    /* instance */

    public DownloadableTypesRao(
            final DownloadableTypesCao downloadableTypesCao
    ) {
        this.downloadableTypesCao = downloadableTypesCao;
    }

    /**
     * Delegates to the injecting constructor, so both ways of creating the object fill the same
     * final cache field.
     */
    public DownloadableTypesRao() {
        this(
                Fi.get(DownloadableTypesCao.class)
        );
    }

    /* public */

    public List<DownloadableType> fetchAll(
            final String apiEndpoint
    ) throws Exception {
        try {
            return doFetchAll(
                    apiEndpoint
            );
        } catch (Exception e) {
            logException(e, "DownloadableTypesRao::fetchAll");
            throw e;
        }
    }

    /* private */

    private List<DownloadableType> doFetchAll(
            final String apiEndpoint
    ) throws Exception {
            Request request = new Request.Builder()
                    .url(
                            apiEndpoint
                    )
                    .build();

            Response response = getResponse(request);

            String responseString = getResponseString(response);
            // Parsing into a JSONArray before caching means a body that is not a JSON array throws
            // here, and nothing is cached.
            JSONArray jsonArray = new JSONArray(responseString);

            DownloadableTypeParser parser = new DownloadableTypeParser();

            // The raw response text is cached, not the parsed list, so if the parser then fails,
            // the cache has already been written.
            downloadableTypesCao.cache(
                    responseString
            );

            return parser.parse(
                    jsonArray
            );
    }
}
