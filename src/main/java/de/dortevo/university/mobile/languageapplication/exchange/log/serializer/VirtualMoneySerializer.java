/*
 * Writes a VirtualMoney record as a JSON object holding a "__type" tag, the user id as a string
 * and the value as a number.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;

import java.io.IOException;

public class VirtualMoneySerializer extends StdSerializer<VirtualMoney> {

    public VirtualMoneySerializer() {

        // Passes a null class, so the handled type that StdSerializer stores is null; serialize
        // does not depend on it.
        this(null);
    }

    public VirtualMoneySerializer(Class<VirtualMoney> t) {

        super(t);
    }

    @Override
    public void serialize(final VirtualMoney virtualMoney, final JsonGenerator jgen, final SerializerProvider provider) throws IOException {

        jgen.writeStartObject();
        jgen.writeStringField("__type", "VirtualMoney");
        jgen.writeStringField("user_id", virtualMoney.userId);
        // value goes through writeNumberField, so it is emitted as a JSON number in the field's
        // own numeric type, with no rounding here.
        jgen.writeNumberField("value", virtualMoney.value);
        jgen.writeEndObject();
    }
}
