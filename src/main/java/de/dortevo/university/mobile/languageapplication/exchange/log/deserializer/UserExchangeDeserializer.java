/*
 * Splits one flat JSON object into three entities that share the same user id. The three entities
 * are a User, a UserPreferences and a UserOfflineAuthentication, wrapped in a UserExchange. Only
 * email may be left out. Every other key must be present, though several may be JSON null and then
 * map to Java null. An absent required key throws a NullPointerException.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log.deserializer;

import com.fasterxml.jackson.databind.JsonNode;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserExchange;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOfflineAuthentication;
import de.dortevo.university.mobile.languageapplication.data.entity.UserPreferences;

/**
 * This class is the deserializer for the user exchange data.
 *
 */
public class UserExchangeDeserializer implements Deserializable {
    @Override
    public UserExchange deserialize(final JsonNode node) throws NullPointerException {

        final String userId = node.get("user_id").asText();
        final String username = node.get("username").asText();

        String email = null;
        // Unlike the other optional fields, email is also checked with has, so it is the only key
        // that may be left out.
        if(node.has("email") && !node.get("email").isNull()) {
            email = node.get("email").asText();
        }

        final String userType = node.get("user_type").asText();
        final String accessToken = node.get("access_token").asText();

        String refreshToken = null;
        if (!node.get("refresh_token").isNull()) {
            refreshToken = node.get("refresh_token").asText();
        }

        Long subjectId = null;
        // A subject id of 0 stands for "none" and maps to null. For example, 42 gives 42L, while
        // 0, JSON null or non-numeric text all give null, because asLong returns 0 for them.
        if (node.get("subject_id").asLong() != 0) {
            subjectId = node.get("subject_id").asLong();
        }

        String language = null;
        if(!node.get("language").isNull()) {
            language = node.get("language").asText();
        }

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

        // The same userId is passed to all three entities, which ties them to one user.
        final User user = new User(userId, username, email, userType, accessToken, refreshToken);
        final UserPreferences userPreferences = new UserPreferences(userId, subjectId, language);
        final UserOfflineAuthentication userOfflineAuthentication = new UserOfflineAuthentication(userId, password, authenticationKey, secretCode);

        return new UserExchange(user, userPreferences, userOfflineAuthentication);
    }
}
