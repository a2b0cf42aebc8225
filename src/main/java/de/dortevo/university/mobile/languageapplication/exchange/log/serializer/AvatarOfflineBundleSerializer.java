/*
 * Writes an AvatarOfflineBundle as one flat JSON object whose first field "__type" names the
 * entity, followed by snake_case copies of its fields. serialize opens and closes its own object,
 * so each call leaves the generator at the depth it started from.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundle;

import java.io.IOException;

public class AvatarOfflineBundleSerializer extends StdSerializer<AvatarOfflineBundle> {

    public AvatarOfflineBundleSerializer() {

        this(null);
    }

    public AvatarOfflineBundleSerializer(Class<AvatarOfflineBundle> t) {

        super(t);
    }

    @Override
    public void serialize(final AvatarOfflineBundle avatarOfflineBundle, final JsonGenerator jgen, final SerializerProvider provider) throws IOException {

        jgen.writeStartObject();
        jgen.writeStringField("__type", "AvatarOfflineBundle");
        jgen.writeNumberField("id", avatarOfflineBundle.id);
        jgen.writeNumberField("asset_id", avatarOfflineBundle.assetId);
        jgen.writeStringField("title", avatarOfflineBundle.title);
        jgen.writeStringField("content_url", avatarOfflineBundle.contentUrl);
        // The bundle's own state is not read for this key; "installed" is written as false for
        // every bundle.
        jgen.writeBooleanField("installed", false);
        // createdAt is written as its getTime() number, not as a date string; a null createdAt
        // throws NullPointerException with the object already half written.
        jgen.writeNumberField("created_at", avatarOfflineBundle.createdAt.getTime());
        jgen.writeEndObject();
    }
}
