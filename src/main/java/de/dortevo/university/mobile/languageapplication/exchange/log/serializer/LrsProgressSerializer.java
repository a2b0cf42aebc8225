/*
 * Writes an LrsProgress record as one JSON object: a "__type" tag, the user id, the stored request
 * parts (method, headers, url and body) as plain strings, and updatedAt as a number. Headers and
 * body are copied as strings, not as nested JSON, so any structure they hold stays escaped text.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;

import java.io.IOException;

public class LrsProgressSerializer extends StdSerializer<LrsProgress> {

    public LrsProgressSerializer() {

        this(null);
    }

    public LrsProgressSerializer(Class<LrsProgress> t) {

        super(t);
    }

    @Override
    public void serialize(final LrsProgress lrsProgress, final JsonGenerator jgen, final SerializerProvider provider) throws IOException {

        jgen.writeStartObject();
        jgen.writeStringField("__type", "LrsProgress");
        jgen.writeStringField("user_id", lrsProgress.userId);
        jgen.writeStringField("method", lrsProgress.method);
        jgen.writeStringField("headers", lrsProgress.headers);
        jgen.writeStringField("url", lrsProgress.url);
        jgen.writeStringField("body", lrsProgress.body);
        // Calling getTime() means a null updatedAt throws NullPointerException, leaving the object
        // half written.
        jgen.writeNumberField("updated_at", lrsProgress.updatedAt.getTime());
        jgen.writeEndObject();
    }
}
