/*
 * Builds a Score from a JSON object with user_id, content_unit_id, value and calculated. An absent
 * field throws a NullPointerException. ScoreExchangeDeserializer reuses it for each score entry.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log.deserializer;

import com.fasterxml.jackson.databind.JsonNode;

import de.dortevo.university.mobile.languageapplication.data.entity.Score;

/**
 * This class is the deserializer for the score.
 *
 */
public class ScoreDeserializer implements Deserializable {

    @Override
    public Score deserialize(final JsonNode node) throws NullPointerException {

        final String userId = node.get("user_id").asText();
        final long contentUnitId = node.get("content_unit_id").asLong();
        // asDouble keeps fractional values; for example, 7.5 stays 7.5.
        final double value = node.get("value").asDouble();
        final int calculated = node.get("calculated").asInt();

        return new Score(userId, contentUnitId, value, calculated);
    }
}
