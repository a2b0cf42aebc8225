/*
 * EXPORTED_METADATA command whose whole parameter object is the metadata.
 */
package de.dortevo.university.mobile.languageapplication.protokol.command;

import org.json.JSONObject;

public class ExportedMetadata extends Command {

    public static final String ACTION = "EXPORTED_METADATA";

    public final JSONObject metadata;

    public ExportedMetadata(JSONObject parameters) {
        super(ACTION, parameters);
        this.metadata = parameters;
    }

}
