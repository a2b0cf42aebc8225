/*
 * Lets a raw Jackson JsonNode stand wherever a DataEntity is expected, keeping the given tree in a
 * public final field.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log;

import com.fasterxml.jackson.databind.JsonNode;

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;

public class UndeserializableDataEntity implements DataEntity {
    public final JsonNode jsonNode;

    public UndeserializableDataEntity(final JsonNode jsonNode) {
        this.jsonNode = jsonNode;
    }
}
