/*
 * LOGS command that carries a list of MeshLog records, serialized with Jackson into a JSON array
 * under "logs" and read back the same way.
 */
package de.dortevo.university.mobile.languageapplication.protokol.command;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.dortevo.university.mobile.languageapplication.data.entity.MeshLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Logs extends Command {

    public static final String ACTION = "LOGS";

    /**
     * Created on first use and then reused for every Logs instance.
     */
    protected static ObjectMapper objectMapper;

    protected static ObjectMapper getObjectMapper() {
        if (objectMapper == null) {
            objectMapper = new ObjectMapper();
        }
        return objectMapper;
    }

    /**
     * A list that cannot be serialized is sent as an empty array.
     */
    private static String formatLogs(final List<MeshLog> meshLogs) {
        try {
            return getObjectMapper().writeValueAsString(meshLogs);
        } catch (JsonProcessingException e) {
            return "[]";
        }
    }

    /**
     * Unreadable log JSON yields an empty array, so the receiving constructor still succeeds.
     */
    private static MeshLog[] parseLogs(final String logs) {
        try {
            return getObjectMapper().readValue(logs, MeshLog[].class);
        } catch (JsonProcessingException e) {
            return new MeshLog[] {};
        }
    }

    public final List<MeshLog> logs;

    public Logs(final List<MeshLog> logs) throws JSONException {
        super(ACTION, new JSONObject(
                "{" +
                "\"logs\":" + formatLogs(logs) +
                "}"
        ));
        this.logs = logs;
    }

    public Logs(JSONObject parameters) throws JSONException {
        super(ACTION, parameters);
        // Copying into an ArrayList makes the list growable, which the fixed-size list from
        // Arrays.asList is not.
        this.logs = new ArrayList<MeshLog>(Arrays.asList(parseLogs(parameters.getJSONArray("logs").toString())));
    }

}
