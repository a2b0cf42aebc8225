/*
 * WAITING command with no parameters, so its parameter object is empty.
 */
package de.dortevo.university.mobile.languageapplication.protokol.command;

import org.json.JSONException;
import org.json.JSONObject;

public class Waiting extends Command {

    public static final String ACTION = "WAITING";

    public Waiting() throws JSONException {
        super(ACTION, new JSONObject());
    }

    public Waiting(final JSONObject parameters) throws JSONException {
        super(ACTION, parameters);
    }
}
