/*
 * Builds a UserOfflineInformation from the user_id and username text fields of a JSON object. If
 * either key is absent, a NullPointerException is thrown.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log.deserializer;

import com.fasterxml.jackson.databind.JsonNode;

import de.dortevo.university.mobile.languageapplication.data.entity.UserOfflineInformation;

/**
 * This class is the deserializer for the user offline information data.
 *
 */
public class UserOfflineInformationDeserializer implements Deserializable {
    @Override
    public UserOfflineInformation deserialize(final JsonNode node) throws NullPointerException {
        final String userId = node.get("user_id").asText();
        final String username = node.get("username").asText();

        return new UserOfflineInformation(userId, username);
    }
}
