/*
 * Builds a UserOfflineAuthentication from a JSON object. It holds a required user id and three
 * credential fields that may be null. All four keys must be present.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log.deserializer;

import com.fasterxml.jackson.databind.JsonNode;

import de.dortevo.university.mobile.languageapplication.data.entity.UserOfflineAuthentication;

/**
 * This class is the deserializer for the user authentication data.
 *
 */
public class UserOfflineAuthenticationDeserializer implements Deserializable {
    @Override
    public UserOfflineAuthentication deserialize(final JsonNode node) throws NullPointerException {
        final String userId = node.get("user_id").asText();

        // The password, authentication_key and secret_code fields follow the same pattern: JSON
        // null becomes Java null instead of the text "null", while an absent key makes isNull
        // throw a NullPointerException.
        String password = null;
        if (!node.get("password").isNull()) {
            password = node.get("password").asText();
        }

        String authenticationKey = null;
        if (!node.get("authentication_key").isNull()) {
            authenticationKey = node.get("authentication_key").asText();
        }

        String secretCode = null;
        if(!node.get("secret_code").isNull()) {
            secretCode = node.get("secret_code").asText();
        }

        return new UserOfflineAuthentication(userId, password, authenticationKey, secretCode);
    }
}
