/*
 * A protocol message as an action name plus a JSON parameter object. On the wire it is the JSON
 * text {"action":...,"parameters":...}, Base64 encoded; subclasses add typed fields for particular
 * actions.
 */
package de.dortevo.university.mobile.languageapplication.protokol.command;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class Command {

    public final String action;
    public final JSONObject parameters;

    /**
     * Decodes Base64, then parses; an undecodable input becomes "", which makes the JSONObject
     * parse throw.
     */
    public Command(final String encoded) throws JSONException {
        this(new JSONObject(getDecodedString(encoded)));
    }

    public Command(final JSONObject jsonObject) throws JSONException {
        this.action = jsonObject.getString("action");
        this.parameters = jsonObject.getJSONObject("parameters");
    }

    public Command(final String action, final JSONObject parameters) {
        this.action = action;
        this.parameters = parameters;
    }

    @Override
    public String toString() {
        try {
            return toJsonObject().toString();
        } catch (JSONException e) {
            // Falls back to an empty string, so toString never throws.
            return "";
        }
    }

    public String toEncoded() throws JSONException {
        // Uses the platform default charset for both the bytes and the resulting String.
        return new String(Base64.encodeBase64(toJsonObject().toString().getBytes()));
    }

    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject(
                "{" +
                "\"action\":\"" + action + "\"," +
                "\"parameters\":" + parameters.toString() +
                "}"
        );
    }

    /**
     * Any decoding error is turned into an empty string.
     */
    protected static String getDecodedString(final String encoded) {
        try {
            return new String(Base64.decodeBase64(encoded.getBytes()));
        } catch (Exception e) {
            return "";
        }
    }
}
