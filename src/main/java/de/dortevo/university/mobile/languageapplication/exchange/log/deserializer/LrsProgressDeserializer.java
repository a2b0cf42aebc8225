/*
 * Builds an LrsProgress entry from a JSON object. The entry holds the user id and the method,
 * headers, url and body of a stored request, each read as text, plus an update time. Any absent
 * field raises a NullPointerException.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log.deserializer;

import com.fasterxml.jackson.databind.JsonNode;

import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;

import java.util.Calendar;
import java.util.Date;

/**
 * This class is the deserializer for the lrs progress.
 *
 */
public class LrsProgressDeserializer implements Deserializable {
    @Override
    public LrsProgress deserialize(final JsonNode node) throws NullPointerException {

        final String userId = node.get("user_id").asText();
        final String method = node.get("method").asText();
        final String headers = node.get("headers").asText();
        final String url = node.get("url").asText();
        final String body = node.get("body").asText();
        // updated_at is read as epoch milliseconds; a non-numeric value becomes 0, which is the
        // epoch itself.
        final Calendar updatedAtCalendar = Calendar.getInstance();
        updatedAtCalendar.setTimeInMillis(node.get("updated_at").asLong());
        Date updatedAt = updatedAtCalendar.getTime();

        return new LrsProgress(userId, method, headers, url, body, updatedAt);
    }
}
