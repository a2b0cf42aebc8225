/*
 * Fetches the chapter index for one language, caches the raw JSON text under that language, and
 * returns the subject list parsed from it. The class keeps its own HTTP client and returns it from
 * the getOkHttpClient override instead of the base client.
 */
package de.dortevo.university.mobile.languageapplication.api.rao;

import de.dortevo.university.mobile.languageapplication.api.map.IndexParser;
import de.dortevo.university.mobile.languageapplication.cache.cao.IndexCao;
import de.dortevo.university.mobile.languageapplication.data.entity.index.SubjectIndex;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

public class IndexRao extends BaseRao {
    /**
     * Uses a 20000 ms limit for connect and read but only 4000 ms for write.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(
                    20000,
                    TimeUnit.MILLISECONDS
            )
            .writeTimeout(
                    4000,
                    TimeUnit.MILLISECONDS
            )
            .readTimeout(
                    20000,
                    TimeUnit.MILLISECONDS
            )
            .build();
    private final IndexCao indexCao;

    /* instance */

    public IndexRao(
            final IndexCao indexCao
    ) {
        this.indexCao = indexCao;
    }

    public IndexRao() {
        this(
                Fi.get(IndexCao.class)
        );
    }

    /* public */

    public List<SubjectIndex> fetchAll(
            final String apiEndpointChapters,
            final String language
    ) throws Exception {
        try {
            return doFetchAll(
                    apiEndpointChapters,
                    language
            );
        } catch (Exception e) {
            logException(e, "IndexRao::fetchAll");
            throw e;
        }
    }

    /* protected */

    @Override
    protected OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /* private */

    private List<SubjectIndex> doFetchAll(
            final String apiEndpointChapters,
            final String language
    ) throws Exception {
        Request request = new Request.Builder()
                .url(
                        apiEndpointChapters
                )
                .build();

        Response response = getResponse(request);

        String responseString = getResponseString(response);
        // Parsing as a JSON object first makes a malformed body throw before anything is cached.
        JSONObject jsonObject = new JSONObject(responseString);

        IndexParser mapParser = new IndexParser();

        // language is used only as the cache key; the request itself goes to the endpoint URL
        // unchanged.
        indexCao.cache(
                responseString,
                language
        );

        // The parser yields a wrapper object, and only its subject index list is returned.
        return mapParser.parse(
                jsonObject
        ).getSubjectIndex();
    }
}
