/*
 * Fetches keyboard definitions, either all of them or the one for a language, and caches the raw
 * JSON text before parsing it into Keyboard entities. Both endpoints return a JSON array: fetchAll
 * parses every element, while fetchByLanguage uses only the first and gives the parser the
 * language. Each public method logs failures with its own tag and rethrows them.
 */
package de.dortevo.university.mobile.languageapplication.api.rao;

import de.dortevo.university.mobile.languageapplication.api.map.KeyboardParser;
import de.dortevo.university.mobile.languageapplication.cache.cao.KeyboardsCao;
import de.dortevo.university.mobile.languageapplication.data.entity.Keyboard;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

public class KeyboardsRao extends BaseRao {
    private final KeyboardsCao keyboardsCao;

    /* instance */

    public KeyboardsRao(
            final KeyboardsCao keyboardsCao
    ) {
        this.keyboardsCao = keyboardsCao;
    }

    public KeyboardsRao() {
        this(
                Fi.get(KeyboardsCao.class)
        );
    }

    /* public */

    public List<Keyboard> fetchAll(
            final String apiEndpointKeyboards
    ) throws Exception {
        try {
            return doFetchAll(
                    apiEndpointKeyboards
            );
        } catch (Exception e) {
            logException(e, "KeyboardsRao::fetchAll");
            throw e;
        }
    }

    /* private */

    private List<Keyboard> doFetchAll(
            final String apiEndpointKeyboards
    ) throws Exception {
        Request request = new Request.Builder()
                .url(
                        apiEndpointKeyboards
                )
                .build();

        Response response = getResponse(request);

        String responseString = getResponseString(response);
        JSONArray jsonArray = new JSONArray(responseString);

        List<Keyboard> list = new ArrayList<>();
        KeyboardParser parser = new KeyboardParser();

        // The whole raw array is cached once, before any element is parsed, so a parse failure
        // still leaves the cache written.
        keyboardsCao.cache(
                responseString
        );

        int i, l;
        // Each element must be a JSON object; otherwise getJSONObject throws, which ends both the
        // loop and the fetch.
        for (i = 0, l = jsonArray.length(); i < l; i++) {
            list.add(
                    parser.parse(
                            jsonArray.getJSONObject(i)
                    )
            );
        }
        return list;
    }

    public Keyboard fetchByLanguage(
            final String apiEndpointKeyboard,
            final String language
    ) throws Exception {
        try {
            return doFetchByLanguage(
                    apiEndpointKeyboard,
                    language
            );
        } catch (Exception e) {
            logException(e, "KeyboardsRao::fetchByLanguage");
            throw e;
        }
    }

    /* private */

    private Keyboard doFetchByLanguage(
            final String apiEndpointKeyboard,
            final String language
    ) throws Exception {
        Request request = new Request.Builder()
                .url(
                        apiEndpointKeyboard
                )
                .build();

        Response response = getResponse(request);

        String responseString = getResponseString(response);
        JSONArray jsonArray = new JSONArray(responseString);

        KeyboardParser parser = new KeyboardParser();

        // Only element 0 is used. An empty array throws here, before the cache write, and any
        // further elements are ignored except that they remain in the cached text.
        JSONObject jsonObject = jsonArray.getJSONObject(
                0
        );

        // Cached under the language key, unlike the unkeyed entry written by fetchAll.
        keyboardsCao.cache(
                responseString,
                language
        );

        // Set before parse so that the parser has the language when it builds the Keyboard.
        parser.setLanguage(
                language
        );
        return parser.parse(
                jsonObject
        );
    }
}
