/*
 * Writes a ConsumerKitWrapper as a flat JSON object carrying a "__type" tag and its tag, version
 * and content URL as strings. serialize opens and closes its own object, so the generator must sit
 * where a value may start, such as at the root or inside an array.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import de.dortevo.university.mobile.languageapplication.data.entity.ConsumerKitWrapper;

import java.io.IOException;

public class ConsumerKitWrapperSerializer extends StdSerializer<ConsumerKitWrapper> {

    public ConsumerKitWrapperSerializer() {
        this(null);
    }

    public ConsumerKitWrapperSerializer(Class<ConsumerKitWrapper> t) {
        super(t);
    }

    @Override
    public void serialize(final ConsumerKitWrapper consumerKitWrapper, final JsonGenerator jgen, final SerializerProvider provider) throws IOException {

        jgen.writeStartObject();
        // "__type" comes first so a reader can tell which entity the object holds before reading
        // the other keys.
        jgen.writeStringField("__type", "ConsumerKitWrapper");
        jgen.writeStringField("tag", consumerKitWrapper.tag);
        jgen.writeStringField("version", consumerKitWrapper.version);
        jgen.writeStringField("content_url", consumerKitWrapper.contentUrl);
        jgen.writeEndObject();
    }
}
