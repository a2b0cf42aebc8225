/*
 * Builds a ConsumerKitWrapper from the tag, version and content_url text fields of a JSON object.
 * An absent field throws a NullPointerException, which DataEntityDeserializer turns into an
 * UndeserializableDataEntity.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log.deserializer;

import com.fasterxml.jackson.databind.JsonNode;

import de.dortevo.university.mobile.languageapplication.data.entity.ConsumerKitWrapper;

/**
 * This class is the deserializer for the consumer kit wrapper.
 *
 */
public class ConsumerKitWrapperDeserializer implements Deserializable {
    @Override
    public ConsumerKitWrapper deserialize(final JsonNode node) throws NullPointerException {

        final String tag = node.get("tag").asText();
        final String version = node.get("version").asText();
        final String contentUrl = node.get("content_url").asText();

        return new ConsumerKitWrapper(tag, version, contentUrl);
    }
}
