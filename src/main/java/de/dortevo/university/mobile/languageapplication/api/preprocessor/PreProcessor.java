/*
 * Base class for response rewriters that parse a response string, alter the JSON and hand back new
 * text.
 */
package de.dortevo.university.mobile.languageapplication.api.preprocessor;

import de.dortevo.university.mobile.languageapplication.api.rao.BaseRao;
import de.dortevo.university.mobile.languageapplication.data.tools.ApiEndpoints;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PreProcessor extends BaseRao {
    /**
     * Endpoint templates are resolved once per instance and used by subclasses to build request
     * URLs.
     */
    protected de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints apiEndpoints = ApiEndpoints.getApiEndpoints();

    public PreProcessor() { }

    /**
     * Any throwable from handleResponse is swallowed and the original string is returned, so a
     * failed rewrite hands back the response as received.
     */
    public String process(final String response) {
        String result = response;

        try {
            result = handleResponse(result);
        } catch (Throwable e) {
            // ignore
        }

        return result;
    }

    public abstract void process(final JSONArray jsonArray) throws Throwable;

    public abstract void process(final JSONObject jsonObject) throws Throwable;

    protected abstract String handleResponse(final String response) throws Throwable;
}
