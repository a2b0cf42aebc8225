/*
 * LIFECYCLE_STATE command with a state name and flat string parameters, converted to and from JSON
 * through Json.
 */
package de.dortevo.university.mobile.languageapplication.protokol.command;

import de.dortevo.university.mobile.languageapplication.protokol.tools.Json;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LifecycleState extends Command {

    public static final String ACTION = "LIFECYCLE_STATE";

    public final String state;
    /**
     * Hides Command.parameters; code holding a Command reference still gets the JSONObject, and an
     * empty map is kept as null.
     */
    public final Map<String, String> parameters;

    public LifecycleState(final String state, final Map<String, String> parameters) throws JSONException {
        super(ACTION, new JSONObject(
                "{" +
                "\"state\":\"" + state + "\"," +
                "\"parameters\":" + Json.toFlatJsonObject(parameters) +
                "}"
        ));
        this.state = state;
        this.parameters = parameters == null || parameters.size() == 0 ? null : parameters;
    }

    public LifecycleState(final JSONObject parameters) throws JSONException {
        super(ACTION, parameters);
        // optJSONObject gives null when "parameters" is absent or not an object.
        Map<String, String> localParameters = Json.toFlatMap(parameters.optJSONObject("parameters"));
        this.state = parameters.getString("state");
        this.parameters = localParameters.size() == 0 ? null : localParameters;
    }
}
