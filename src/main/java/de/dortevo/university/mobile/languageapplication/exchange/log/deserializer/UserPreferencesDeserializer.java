/*
 * Builds a UserPreferences from a JSON object with user_id, subject_id and language. All three
 * keys must be present.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log.deserializer;

import com.fasterxml.jackson.databind.JsonNode;

import de.dortevo.university.mobile.languageapplication.data.entity.UserPreferences;

/**
 * This class is the deserializer for the user preferences data.
 *
 */
public class UserPreferencesDeserializer implements Deserializable {
    @Override
    public UserPreferences deserialize(final JsonNode node) throws NullPointerException {
        final String userId = node.get("user_id").asText();
        // Unlike UserExchangeDeserializer, a subject id of 0 is kept as 0 here instead of becoming
        // null.
        final long subjectId = node.get("subject_id").asLong();
        final String language = node.get("language").asText();

        return new UserPreferences(userId, subjectId, language);
    }
}
