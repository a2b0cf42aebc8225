/*
 * Flattens a UserExchange into one JSON object from its nested user, userPreferences and
 * userOfflineAuthentication parts. The keys match those written by UserSerializer,
 * UserPreferencesSerializer and UserOfflineAuthenticationSerializer, but appear in a single object
 * with one user_id. value.user must be non-null, while the preferences and offline authentication
 * parts may be absent.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import de.dortevo.university.mobile.languageapplication.data.entity.UserExchange;

import java.io.IOException;

public class UserExchangeSerializer extends StdSerializer<UserExchange> {

    public UserExchangeSerializer() {

        this(null);
    }

    public UserExchangeSerializer(Class<UserExchange> t) {

        super(t);
    }

    @Override
    public void serialize(final UserExchange value, final JsonGenerator jgen, final SerializerProvider provider) throws IOException {

        jgen.writeStartObject();
        jgen.writeStringField("__type", "UserExchange");
        // user is dereferenced without a check, so a null user throws NullPointerException right
        // after the type tag.
        jgen.writeStringField("user_id", value.user.userId);
        jgen.writeStringField("username", value.user.username);
        jgen.writeStringField("email", value.user.email);
        jgen.writeStringField("user_type", value.user.userType);
        jgen.writeStringField("access_token", value.user.accessToken);
        jgen.writeStringField("refresh_token", value.user.refreshToken);
        // Both the preferences object and its subjectId may be null, and either case writes 0, so
        // a subject id of 0 and a missing one look the same in the output.
        jgen.writeNumberField("subject_id", value.userPreferences != null && value.userPreferences.subjectId != null ? value.userPreferences.subjectId : 0);
        jgen.writeStringField("language", value.userPreferences != null ? value.userPreferences.language : null);
        // When userOfflineAuthentication is null, password, authentication_key and secret_code are
        // each written as JSON null rather than left out.
        jgen.writeStringField("password", value.userOfflineAuthentication != null ? value.userOfflineAuthentication.password : null);
        jgen.writeStringField("authentication_key", value.userOfflineAuthentication != null ? value.userOfflineAuthentication.authenticationKey : null);
        jgen.writeStringField("secret_code", value.userOfflineAuthentication != null ? value.userOfflineAuthentication.secretCode : null);
        jgen.writeEndObject();
    }
}
