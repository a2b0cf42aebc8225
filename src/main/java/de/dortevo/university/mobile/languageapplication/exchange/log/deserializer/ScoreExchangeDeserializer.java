/*
 * Builds a ScoreExchange from a JSON object holding two arrays, "scores" and
 * "monthly_offline_scores". It passes each element to ScoreDeserializer or
 * MonthlyOfflineScoreDeserializer and keeps the array order. One bad element makes the whole
 * exchange fail.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log.deserializer;

import com.fasterxml.jackson.databind.JsonNode;

import de.dortevo.university.mobile.languageapplication.data.entity.MonthlyOfflineScore;
import de.dortevo.university.mobile.languageapplication.data.entity.Score;
import de.dortevo.university.mobile.languageapplication.data.entity.ScoreExchange;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is the deserializer for the score exchange.
 *
 */
public class ScoreExchangeDeserializer implements Deserializable {

    @Override
    public ScoreExchange deserialize(final JsonNode node) throws NullPointerException {

        final List<Score> scores = new ArrayList<>();
        final List<MonthlyOfflineScore> monthlyOfflineScores = new ArrayList<>();

        // Both keys must be present; an absent one makes get return null, and the size() call
        // below then throws.
        final JsonNode scoresNode = node.get("scores");
        final JsonNode monthlyNode = node.get("monthly_offline_scores");

        final ScoreDeserializer scoreDeserializer = new ScoreDeserializer();
        final MonthlyOfflineScoreDeserializer monthlyOfflineScoreDeserializer = new MonthlyOfflineScoreDeserializer();

        // A present but non-array value has size 0 and gives an empty list. For an array of three
        // objects, scores ends up with three entries in the same order.
        for (int index = 0; index < scoresNode.size(); index++) {
            scores.add(scoreDeserializer.deserialize(scoresNode.get(index)));
        }

        for (int index = 0; index < monthlyNode.size(); index++) {
            monthlyOfflineScores.add(monthlyOfflineScoreDeserializer.deserialize(monthlyNode.get(index)));
        }

        return new ScoreExchange(scores, monthlyOfflineScores);
    }
}
