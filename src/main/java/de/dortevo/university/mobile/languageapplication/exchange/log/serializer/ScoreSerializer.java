/*
 * Writes one Score as a JSON object tagged "__type": "Score", with the user id as a string and the
 * content unit id, value and calculated fields as numbers. ScoreExchangeSerializer also calls it
 * for each element of the "scores" array.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import de.dortevo.university.mobile.languageapplication.data.entity.Score;

import java.io.IOException;

public class ScoreSerializer extends StdSerializer<Score> {

    public ScoreSerializer() {

        this(null);
    }

    public ScoreSerializer(Class<Score> t) {

        super(t);
    }

    @Override
    public void serialize(final Score score, final JsonGenerator jgen, final SerializerProvider provider) throws IOException {

        jgen.writeStartObject();
        jgen.writeStringField("__type", "Score");
        jgen.writeStringField("user_id", score.userId);
        jgen.writeNumberField("content_unit_id", score.contentUnitId);
        jgen.writeNumberField("value", score.value);
        // calculated goes through writeNumberField, so it appears as a JSON number, not as a
        // boolean.
        jgen.writeNumberField("calculated", score.calculated);
        jgen.writeEndObject();
    }
}
