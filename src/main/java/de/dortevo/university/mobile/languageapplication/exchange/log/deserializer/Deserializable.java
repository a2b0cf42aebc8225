/*
 * A contract for turning one JSON object node into a DataEntity; an absent required field is
 * reported as a NullPointerException.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log.deserializer;

import com.fasterxml.jackson.databind.JsonNode;

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;

public interface Deserializable {
    DataEntity deserialize(final JsonNode node) throws NullPointerException;
}
