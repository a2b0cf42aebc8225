/*
 * Writes a UserOfflineAuthentication record as a JSON object with a "__type" tag, followed by the
 * user id, password, authentication key and secret code, each copied as a string exactly as
 * stored. UserExchangeSerializer writes the same last three keys, so both outputs name these
 * values alike.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import de.dortevo.university.mobile.languageapplication.data.entity.UserOfflineAuthentication;

import java.io.IOException;

public class UserOfflineAuthenticationSerializer extends StdSerializer<UserOfflineAuthentication> {

    public UserOfflineAuthenticationSerializer() {

        this(null);
    }

    public UserOfflineAuthenticationSerializer(Class<UserOfflineAuthentication> t) {

        super(t);
    }

    @Override
    public void serialize(final UserOfflineAuthentication userOfflineAuthentication, final JsonGenerator jgen, final SerializerProvider provider) throws IOException {

        jgen.writeStartObject();
        jgen.writeStringField("__type", "UserOfflineAuthentication");
        // The argument itself is not null-checked, so a null record throws NullPointerException
        // after writeStartObject; a null string field is written as JSON null.
        jgen.writeStringField("user_id", userOfflineAuthentication.userId);
        jgen.writeStringField("password", userOfflineAuthentication.password);
        jgen.writeStringField("authentication_key", userOfflineAuthentication.authenticationKey);
        jgen.writeStringField("secret_code", userOfflineAuthentication.secretCode);
        jgen.writeEndObject();
    }
}
