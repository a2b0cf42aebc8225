/*
 * Writes one MonthlyOfflineScore as a JSON object with a "__type" tag, the user id and language as
 * strings, and year, month and score as numbers. ScoreExchangeSerializer calls serialize once per
 * element of its "monthly_offline_scores" array and passes a null SerializerProvider, which works
 * because this method never reads the provider.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import de.dortevo.university.mobile.languageapplication.data.entity.MonthlyOfflineScore;

import java.io.IOException;

public class MonthlyOfflineScoreSerializer extends StdSerializer<MonthlyOfflineScore> {

    public MonthlyOfflineScoreSerializer() {

        this(null);
    }

    public MonthlyOfflineScoreSerializer(Class<MonthlyOfflineScore> t) {

        super(t);
    }

    @Override
    public void serialize(final MonthlyOfflineScore monthlyOfflineScore, final JsonGenerator jgen, final SerializerProvider provider) throws IOException {

        jgen.writeStartObject();
        jgen.writeStringField("__type", "MonthlyOfflineScore");
        jgen.writeStringField("user_id", monthlyOfflineScore.userId);
        jgen.writeStringField("language", monthlyOfflineScore.language);
        // Year and month are written as two separate numbers exactly as stored; no conversion or
        // range check happens here.
        jgen.writeNumberField("year", monthlyOfflineScore.year);
        jgen.writeNumberField("month", monthlyOfflineScore.month);
        jgen.writeNumberField("score", monthlyOfflineScore.score);
        jgen.writeEndObject();
    }
}
