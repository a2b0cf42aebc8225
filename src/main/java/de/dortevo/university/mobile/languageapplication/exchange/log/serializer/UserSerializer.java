/*
 * Writes a User as a JSON object with a "__type" tag and six string fields: id, username, email,
 * user type, access token and refresh token. UserExchangeSerializer writes the same six keys from
 * its nested user, so both outputs use identical names for these values.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import de.dortevo.university.mobile.languageapplication.data.entity.User;

import java.io.IOException;

public class UserSerializer extends StdSerializer<User> {

    public UserSerializer() {

        this(null);
    }

    public UserSerializer(Class<User> t) {

        super(t);
    }

    @Override
    public void serialize(final User user, final JsonGenerator jgen, final SerializerProvider provider) throws IOException {

        jgen.writeStartObject();
        jgen.writeStringField("__type", "User");
        jgen.writeStringField("user_id", user.userId);
        jgen.writeStringField("username", user.username);
        jgen.writeStringField("email", user.email);
        jgen.writeStringField("user_type", user.userType);
        jgen.writeStringField("access_token", user.accessToken);
        jgen.writeStringField("refresh_token", user.refreshToken);
        jgen.writeEndObject();
    }
}
