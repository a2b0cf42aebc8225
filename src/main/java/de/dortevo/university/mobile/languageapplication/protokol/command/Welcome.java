/*
 * WELCOME command that announces a protocol version; the built form always sends
 * Constants.VERSION.
 */
package de.dortevo.university.mobile.languageapplication.protokol.command;

import de.dortevo.university.mobile.languageapplication.protokol.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class Welcome extends Command {

    public static final String ACTION = "WELCOME";

    public final int version;

    public Welcome() throws JSONException {
        super(ACTION, new JSONObject(
                "{" +
                "\"version\":" + Constants.VERSION +
                "}"
        ));
        this.version = Constants.VERSION;
    }

    public Welcome(final JSONObject parameters) throws JSONException {
        super(ACTION, parameters);
        // Holds the version the peer sent, which may differ from Constants.VERSION.
        this.version = parameters.getInt("version");
    }
}
