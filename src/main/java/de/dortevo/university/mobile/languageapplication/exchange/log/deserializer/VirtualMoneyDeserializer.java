/*
 * Builds a VirtualMoney balance from user_id and a double value; a non-numeric value reads as 0.0,
 * and an absent key throws a NullPointerException.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log.deserializer;

import com.fasterxml.jackson.databind.JsonNode;

import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;

/**
 * This class is the deserializer for the virtual money data.
 *
 */
public class VirtualMoneyDeserializer implements Deserializable {
    @Override
    public VirtualMoney deserialize(final JsonNode node) throws NullPointerException {
        final String userId = node.get("user_id").asText();
        final double value = node.get("value").asDouble();

        return new VirtualMoney(userId, value);
    }
}
