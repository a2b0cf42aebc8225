/*
 * IDENTIFY command that carries a name.
 */
package de.dortevo.university.mobile.languageapplication.protokol.command;

import org.json.JSONException;
import org.json.JSONObject;

public class Identify extends Command {

    public static final String ACTION = "IDENTIFY";

    public final String name;

    public Identify(final String name) throws JSONException {
        // name is stored through put, so the JSON library escapes it.
        super(ACTION, new JSONObject().put("name", name));
        this.name = name;
    }

    /**
     * Throws JSONException when "name" is missing or null, so CommandFactory keeps the plain
     * Command.
     */
    public Identify(final JSONObject parameters) throws JSONException {
        super(ACTION, parameters);
        this.name = parameters.getString("name");
    }
}
