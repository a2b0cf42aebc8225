/*
 * Writes a ScoreExchange as one JSON object holding two arrays, "scores" and
 * "monthly_offline_scores". The array elements come from calling ScoreSerializer and
 * MonthlyOfflineScoreSerializer directly rather than through the SerializerProvider. Each nested
 * serialize call writes a complete object into the open array, so the start and end calls here
 * must stay paired around the loops.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import de.dortevo.university.mobile.languageapplication.data.entity.MonthlyOfflineScore;
import de.dortevo.university.mobile.languageapplication.data.entity.Score;
import de.dortevo.university.mobile.languageapplication.data.entity.ScoreExchange;

import java.io.IOException;

public class ScoreExchangeSerializer extends StdSerializer<ScoreExchange> {

    public ScoreExchangeSerializer() {

        this(null);
    }

    public ScoreExchangeSerializer(Class<ScoreExchange> t) {

        super(t);
    }

    @Override
    public void serialize(final ScoreExchange scoreExchange, final JsonGenerator jgen, final SerializerProvider provider) throws IOException {

        jgen.writeStartObject();
        jgen.writeStringField("__type", "ScoreExchange");

        // ScoreSerializer has no fields, so one instance serves every element.
        ScoreSerializer scoreSerializer = new ScoreSerializer();
        jgen.writeArrayFieldStart("scores");
        // An empty list yields "scores": []; a null list throws NullPointerException after the
        // outer object is already open.
        for(Score score : scoreExchange.scores) {

            // null is passed as the provider because ScoreSerializer.serialize never reads it.
            scoreSerializer.serialize(score, jgen, null);
        }
        jgen.writeEndArray();

        MonthlyOfflineScoreSerializer monthlyOfflineScoreSerializer = new MonthlyOfflineScoreSerializer();
        jgen.writeArrayFieldStart("monthly_offline_scores");
        for(MonthlyOfflineScore monthlyOfflineScore : scoreExchange.monthlyOfflineScores) {

            monthlyOfflineScoreSerializer.serialize(monthlyOfflineScore, jgen, null);
        }
        jgen.writeEndArray();

        jgen.writeEndObject();
    }
}
