/*
 * Maps a bundle JSON object to an AvatarOfflineBundle. id, assetId and assetTitle are required,
 * assetResourceLink is read through Strings.optNullable, and createdAt is parsed as UTC.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.api.tools.Strings;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundle;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AvatarOfflineBundleParser implements Parseable<AvatarOfflineBundle> {

    @Override
    public AvatarOfflineBundle parse(final JSONObject entity) throws JSONException {
        Date createdAt;
        try {
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // A missing or unparsable createdAt gives null instead of failing the whole bundle.
            createdAt = sdf.parse(entity.getString("createdAt"));
        } catch (ParseException | JSONException e) {
            createdAt = null;
        }

        // The constant false is always passed as the fifth constructor argument.
        return new AvatarOfflineBundle(
                entity.getLong("id"),
                entity.getLong("assetId"),
                entity.getString("assetTitle"),
                Strings.optNullable(entity, "assetResourceLink"),
                false,
                createdAt
        );
    }
}
