/*
 * A Jackson deserializer for DataEntity values in the exchange log. It reads the whole JSON object
 * into a tree and picks a type-specific Deserializable by the "__type" text. It then hands the
 * tree to that Deserializable. When the type is absent or unknown, or the chosen deserializer
 * throws a NullPointerException, it keeps the raw node as an UndeserializableDataEntity, so one
 * bad entry does not stop a whole log from being read. Exceptions other than NullPointerException
 * still propagate.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;
import de.dortevo.university.mobile.languageapplication.exchange.log.UndeserializableDataEntity;

import java.io.IOException;

public class DataEntityDeserializer extends StdDeserializer<DataEntity> {

    /**
     * The no-argument form passes a null handled class to StdDeserializer, which lets Jackson
     * create this deserializer reflectively.
     */
    public DataEntityDeserializer() {
        this(null);
    }

    public DataEntityDeserializer(final Class<DataEntity> t) {
        super(t);
    }

    @Override
    public DataEntity deserialize(final JsonParser parser, final DeserializationContext context) throws IOException {

        // The whole object is read as a tree first, so "__type" can appear anywhere among the
        // fields.
        final JsonNode node = parser.getCodec().readTree(parser);

        // A missing "__type" key yields null here, which leads to the undeserializable fallback
        // below.
        final JsonNode nodeType = node.get("__type");
        final String documentedType;
        if (nodeType != null) {
            documentedType = nodeType.asText();
        } else {
            documentedType = null;
        }

        Deserializable deserializer = null;
        // The comparison is exact and case-sensitive; for example, "user" matches none of the 13
        // names. A fresh deserializer is created on each call.
        if (documentedType != null) {
            if (documentedType.equals("User")) {
                deserializer = new UserDeserializer();
            } else if (documentedType.equals("UserPreferences")) {
                deserializer = new UserPreferencesDeserializer();
            } else if (documentedType.equals("UserExchange")) {
                deserializer = new UserExchangeDeserializer();
            } else if (documentedType.equals("UserOfflineAuthentication")) {
                deserializer = new UserOfflineAuthenticationDeserializer();
            } else if (documentedType.equals("VirtualMoney")) {
                deserializer = new VirtualMoneyDeserializer();
            } else if (documentedType.equals("UserAvatarExchange")) {
                deserializer = new UserAvatarExchangeDeserializer();
            } else if (documentedType.equals("UserOfflineInformation")) {
                deserializer = new UserOfflineInformationDeserializer();
            } else if (documentedType.equals("Score")) {
                deserializer = new ScoreDeserializer();
            } else if (documentedType.equals("MonthlyOfflineScore")) {
                deserializer = new MonthlyOfflineScoreDeserializer();
            } else if (documentedType.equals("ScoreExchange")) {
                deserializer = new ScoreExchangeDeserializer();
            } else if (documentedType.equals("LrsProgress")) {
                deserializer = new LrsProgressDeserializer();
            } else if (documentedType.equals("AvatarOfflineBundle")) {
                deserializer = new AvatarOfflineBundleDeserializer();
            } else if (documentedType.equals("ConsumerKitWrapper")) {
                deserializer = new ConsumerKitWrapperDeserializer();
            }
        }

        // The node is passed on whole, so the fallback entity keeps the original JSON. A
        // NullPointerException from an absent field becomes an UndeserializableDataEntity instead
        // of failing the parse.
        if (deserializer != null) {
            try {
                return deserializer.deserialize(node);
            } catch (NullPointerException e) {
                return new UndeserializableDataEntity(node);
            }
        } else {
            return new UndeserializableDataEntity(node);
        }
    }
}
