/*
 * Writes a UserOfflineInformation record as a small JSON object holding only a "__type" tag, the
 * user id and the username, both as strings.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import de.dortevo.university.mobile.languageapplication.data.entity.UserOfflineInformation;

import java.io.IOException;

public class UserOfflineInformationSerializer extends StdSerializer<UserOfflineInformation> {

    public UserOfflineInformationSerializer() {

        this(null);
    }

    public UserOfflineInformationSerializer(Class<UserOfflineInformation> t) {

        super(t);
    }

    @Override
    public void serialize(final UserOfflineInformation userOfflineInformation, final JsonGenerator jgen, final SerializerProvider provider) throws IOException {

        jgen.writeStartObject();
        jgen.writeStringField("__type", "UserOfflineInformation");
        // A null userId or username becomes JSON null rather than being left out, so the object
        // always has the same three keys.
        jgen.writeStringField("user_id", userOfflineInformation.userId);
        jgen.writeStringField("username", userOfflineInformation.username);
        jgen.writeEndObject();
    }
}
