/*
 * MODE command carrying one integer mode, written as a bare JSON number.
 */
package de.dortevo.university.mobile.languageapplication.protokol.command;

import org.json.JSONException;
import org.json.JSONObject;

public class Mode extends Command {

    public static final String ACTION = "MODE";

    public final int mode;

    public Mode(final int mode) throws JSONException {
        super(ACTION, new JSONObject(
                "{" +
                "\"mode\":" + mode +
                "}"
        ));
        this.mode = mode;
    }

    public Mode(final JSONObject parameters) throws JSONException {
        super(ACTION, parameters);
        this.mode = parameters.getInt("mode");
    }
}
