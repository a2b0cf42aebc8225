package de.dortevo.university.mobile.languageapplication.protokol.command;

import org.json.JSONException;
import org.json.JSONObject;

public class SendFile extends Command {

    public static final String ACTION = "SEND_FILE";

    public final String name;
    /**
     * A long, so sizes beyond the int range fit.
     */
    public final long size;

    public SendFile(final String name, final long size) throws JSONException {
        // name goes in as a JSON string. size is a bare number, for example 2048 gives "size":2048.
        super(ACTION, new JSONObject()
                .put("name", name)
                .put("size", size)
        );
        this.name = name;
        this.size = size;
    }

    public SendFile(JSONObject parameters) throws JSONException {
        super(ACTION, parameters);
        this.name = parameters.getString("name");
        this.size = parameters.getLong("size");
    }
}
