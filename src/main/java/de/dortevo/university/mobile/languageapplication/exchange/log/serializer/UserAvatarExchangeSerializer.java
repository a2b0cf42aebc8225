/*
 * Writes a user's avatar state as one JSON object: a "__type" tag, the user id, six numeric body
 * and representation values, two arrays of long ids ("dressed" and "purchased"), and a
 * latest-update number. The arrays are written element by element with writeNumber inside
 * writeArrayFieldStart/writeEndArray pairs. These pairs must stay balanced for the outer object to
 * close correctly.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarExchange;

import java.io.IOException;

public class UserAvatarExchangeSerializer extends StdSerializer<UserAvatarExchange> {

    public UserAvatarExchangeSerializer() {

        this(null);
    }

    public UserAvatarExchangeSerializer(Class<UserAvatarExchange> t) {

        super(t);
    }

    @Override
    public void serialize(final UserAvatarExchange userAvatarExchange, final JsonGenerator jgen, final SerializerProvider provider) throws IOException {

        jgen.writeStartObject();
        jgen.writeStringField("__type", "UserAvatarExchange");
        jgen.writeStringField("user_id", userAvatarExchange.userId);
        jgen.writeNumberField("avatar_body", userAvatarExchange.avatarBody);
        jgen.writeNumberField("mini_avatar_body", userAvatarExchange.miniAvatarBody);
        jgen.writeNumberField("room_body", userAvatarExchange.roomBody);
        jgen.writeNumberField("avatar_representation", userAvatarExchange.avatarRepresentation);
        jgen.writeNumberField("mini_avatar_representation", userAvatarExchange.miniAvatarRepresentation);
        jgen.writeNumberField("room_representation", userAvatarExchange.roomRepresentation);

        jgen.writeArrayFieldStart("dressed");
        // Each entry becomes a bare JSON number; an empty collection yields "dressed": [] and a
        // null one throws NullPointerException.
        for(long dressed : userAvatarExchange.dressed) {
            jgen.writeNumber(dressed);
        }
        jgen.writeEndArray();

        jgen.writeArrayFieldStart("purchased");
        for(long purchased : userAvatarExchange.purchased) {
            jgen.writeNumber(purchased);
        }
        jgen.writeEndArray();

        // Unlike createdAt and updatedAt in the other serializers, a null latestUpdate is
        // tolerated: latestUpdate == null gives "latest_update": 0, so 0 stands for a missing
        // timestamp.
        jgen.writeNumberField("latest_update", userAvatarExchange.latestUpdate != null ? userAvatarExchange.latestUpdate.getTime() : 0);
        jgen.writeEndObject();
    }
}
