/*
 * Rebuilds an AvatarOfflineBundle from a JSON object by reading six named fields. If any field is
 * absent, get returns null and the call on it throws a NullPointerException, which is left to the
 * caller.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log.deserializer;

import com.fasterxml.jackson.databind.JsonNode;

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundle;

import java.util.Calendar;
import java.util.Date;

/**
 * This class is the deserializer for the Avatar offline bundle.
 *
 */
public class AvatarOfflineBundleDeserializer implements Deserializable {
    @Override
    public AvatarOfflineBundle deserialize(final JsonNode node) throws NullPointerException {

        final long id = node.get("id").asLong();
        final long assetId = node.get("asset_id").asLong();
        final String title = node.get("title").asText();
        final String contentUrl = node.get("content_url").asText();
        // asBoolean gives false when the value cannot be read as a boolean, so a malformed flag
        // counts as not installed.
        final boolean installed = node.get("installed").asBoolean();

        // created_at holds epoch milliseconds, and the default Calendar turns it into a Date for
        // the same instant; for example, 1000 becomes one second after the epoch.
        final Calendar createdAtCalendar = Calendar.getInstance();
        createdAtCalendar.setTimeInMillis(node.get("created_at").asLong());
        Date createdAt = createdAtCalendar.getTime();

        return new AvatarOfflineBundle(id, assetId, title, contentUrl, installed, createdAt);
    }
}
