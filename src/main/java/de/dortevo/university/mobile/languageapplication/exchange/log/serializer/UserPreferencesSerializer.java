/*
 * Writes a UserPreferences record as a JSON object with a "__type" tag, the user id and language
 * as strings, and the subject id as a number.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import de.dortevo.university.mobile.languageapplication.data.entity.UserPreferences;

import java.io.IOException;

public class UserPreferencesSerializer extends StdSerializer<UserPreferences> {

    public UserPreferencesSerializer() {

        this(null);
    }

    public UserPreferencesSerializer(Class<UserPreferences> t) {

        super(t);
    }

    @Override
    public void serialize(final UserPreferences userPreferences, final JsonGenerator jgen, final SerializerProvider provider) throws IOException {

        jgen.writeStartObject();
        jgen.writeStringField("__type", "UserPreferences");
        jgen.writeStringField("user_id", userPreferences.userId);
        // subjectId is passed straight through here, while UserExchangeSerializer checks it for
        // null and writes 0 in its place; the two outputs can differ for the same record on that
        // key.
        jgen.writeNumberField("subject_id", userPreferences.subjectId);
        jgen.writeStringField("language", userPreferences.language);
        jgen.writeEndObject();
    }
}
