/*
 * A command offering one file of a series, index out of total. The value constructor writes its
 * fields into the JSON parameters, and the parsing constructor reads the same keys back, with
 * lastModified carried as epoch milliseconds.
 */
package de.dortevo.university.mobile.languageapplication.protokol.command;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferFile extends Command {

    public static final String ACTION = "OFFER_FILE";

    public final String name;
    public final long size;
    public final Date lastModified;
    public final int index;
    public final int total;

    public OfferFile(final String name, final long size, final Date lastModified, final int index, final int total) throws JSONException {
        // A null lastModified throws NullPointerException here, before the superclass constructor
        // runs.
        super(ACTION, new JSONObject()
                .put("name", name)
                .put("size", size)
                .put("lastModified", lastModified.getTime())
                .put("index", index)
                .put("total", total));
        this.name = name;
        this.size = size;
        this.lastModified = lastModified;
        this.index = index;
        this.total = total;
    }

    public OfferFile(JSONObject parameters) throws JSONException {
        super(ACTION, parameters);
        // A missing or mistyped key throws JSONException, so a malformed offer is never built.
        this.name = parameters.getString("name");
        this.size = parameters.getLong("size");
        this.lastModified = new Date(parameters.getLong("lastModified"));
        this.index = parameters.getInt("index");
        this.total = parameters.getInt("total");
    }
}
