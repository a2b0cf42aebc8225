/*
 * CONFIRM command reporting whether the action named in what succeeded.
 */
package de.dortevo.university.mobile.languageapplication.protokol.command;

import org.json.JSONException;
import org.json.JSONObject;

public class Confirm extends Command {

    public static final String ACTION = "CONFIRM";

    public final String what;
    public final boolean success;

    public Confirm(final String what, final boolean success) throws JSONException {
        // The success value is written as a bare JSON boolean, for example "success":true.
        super(ACTION, new JSONObject(
                "{" +
                "\"what\":\"" + what + "\"," +
                "\"success\":" + success +
                "}"
        ));
        this.what = what;
        this.success = success;
    }

    public Confirm(final JSONObject parameters) throws JSONException {
        super(ACTION, parameters);
        this.what = parameters.getString("what");
        this.success = parameters.getBoolean("success");
    }

    /**
     * Copies parameters through their text, so the caller's object is left unchanged; what and
     * success replace any keys of the same name.
     */
    public static JSONObject compose(final String what, final boolean success, final JSONObject parameters) throws JSONException {
        JSONObject jsonObject = new JSONObject(parameters.toString());
        jsonObject.put("what", what);
        jsonObject.put("success", success);
        return jsonObject;
    }
}
