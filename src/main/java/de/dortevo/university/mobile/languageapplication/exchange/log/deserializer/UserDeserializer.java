/*
 * Builds a User from a JSON object. The email and refresh token may be null, while the other four
 * fields are required text. An absent required key throws a NullPointerException.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log.deserializer;

import com.fasterxml.jackson.databind.JsonNode;

import de.dortevo.university.mobile.languageapplication.data.entity.User;

/**
 * This class is the deserializer for the user data.
 *
 */
public class UserDeserializer implements Deserializable {
    @Override
    public User deserialize(final JsonNode node) throws NullPointerException {

        final String userId = node.get("user_id").asText();
        final String username = node.get("username").asText();

        String email = null;
        // email may be left out or set to JSON null; both cases leave it null instead of the text
        // "null".
        if(node.has("email") && !node.get("email").isNull()) {
            email = node.get("email").asText();
        }

        final String userType = node.get("user_type").asText();
        final String accessToken = node.get("access_token").asText();

        String refreshToken = null;
        // refresh_token may be JSON null but must be present: if the key is absent, get returns
        // null and isNull throws.
        final boolean tokenAvailable = !node.get("refresh_token").isNull();

        if(tokenAvailable) {
            refreshToken = node.get("refresh_token").asText();
        }

        return new User(userId, username, email, userType, accessToken, refreshToken);
    }
}
