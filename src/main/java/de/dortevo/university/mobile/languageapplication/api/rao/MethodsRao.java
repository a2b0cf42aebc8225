/*
 * Fetches the method list from an endpoint that returns a JSON array, caches the raw response
 * text, then parses each element into a Method entity. fetchAll wraps the worker so that failures
 * are logged with a method tag and rethrown.
 */
package de.dortevo.university.mobile.languageapplication.api.rao;

import de.dortevo.university.mobile.languageapplication.api.map.MethodParser;
import de.dortevo.university.mobile.languageapplication.cache.cao.MethodsCao;
import de.dortevo.university.mobile.languageapplication.data.entity.Method;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.jalvavo.instancefactory.Fi;

public class MethodsRao extends BaseRao {
    private final MethodsCao methodsCao;

    /* instance */

    public MethodsRao(
            final MethodsCao methodsCao
    ) {
        this.methodsCao = methodsCao;
    }

    public MethodsRao() {
        this(
                Fi.get(MethodsCao.class)
        );
    }

    /* public */

    public List<Method> fetchAll(
            final String apiEndpointMethods
    ) throws Exception {
        try {
            return doFetchAll(
                    apiEndpointMethods
            );
        } catch (Exception e) {
            logException(e, "MethodsRao::fetchAll");
            throw e;
        }
    }

    /* private */

    private List<Method> doFetchAll(
            final String apiEndpointMethods
    ) throws Exception {
        List<Method> list = new ArrayList<>();
        Request request = new Request.Builder()
                .url(
                        apiEndpointMethods
                )
                .build();

        Response response = getResponse(request);

        String responseString = getResponseString(response);
        // A body that is not a JSON array throws here, so nothing is cached.
        JSONArray jsonArray = new JSONArray(responseString);

        MethodParser parser = new MethodParser();

        // Caching happens before parsing, so a bad element still leaves the new raw text in the
        // cache.
        methodsCao.cache(
                responseString
        );

        int i, l;
        for (i = 0, l = jsonArray.length(); i < l; i++) {
            list.add(
                    parser.parse(
                            jsonArray.getJSONObject(i)
                    )
            );
        }
        // The list keeps the array's order; an empty array yields an empty list while the response
        // is still cached.
        return list;
    }
}
