/*
 * Builds a MonthlyOfflineScore from a JSON object. It takes the user id and language as text, and
 * the year, month and score as ints. An absent field throws a NullPointerException.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log.deserializer;

import com.fasterxml.jackson.databind.JsonNode;

import de.dortevo.university.mobile.languageapplication.data.entity.MonthlyOfflineScore;

/**
 * This class is the deserializer for the monthly offline score.
 *
 */
public class MonthlyOfflineScoreDeserializer implements Deserializable {

    @Override
    public MonthlyOfflineScore deserialize(final JsonNode node) throws NullPointerException {

        final String userId = node.get("user_id").asText();
        final String language = node.get("language").asText();
        // asInt yields 0 for values it cannot parse, so a textual month such as "May" becomes 0
        // rather than failing.
        final int year = node.get("year").asInt();
        final int month = node.get("month").asInt();
        final int score = node.get("score").asInt();

        return new MonthlyOfflineScore(userId, language, year, month, score);
    }
}
