package de.dortevo.university.mobile.languageapplication.exchange.log.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;

import java.io.IOException;

/**
 * Writes an LrsProgress record. headers and body go out as plain string values, so any JSON inside
 * them stays escaped text.
 */
public class LrsProgressSerializer extends StdSerializer<LrsProgress> {

    public LrsProgressSerializer() {

        this(null);
    }

    public LrsProgressSerializer(Class<LrsProgress> t) {

        super(t);
    }

    @Override
    public void serialize(final LrsProgress product, final JsonGenerator jgen, final SerializerProvider provider) throws IOException {

        jgen.writeStartObject();
        jgen.writeStringField("__type", "LrsProgress");
        jgen.writeStringField("user_id", product.userId);
        jgen.writeStringField("method", product.method);
        jgen.writeStringField("headers", product.headers);
        jgen.writeStringField("url", product.url);
        jgen.writeStringField("body", product.body);
        // updatedAt must be non-null. It is written as epoch milliseconds.
        jgen.writeNumberField("updated_at", product.updatedAt.getTime());
        jgen.writeEndObject();
    }
}
