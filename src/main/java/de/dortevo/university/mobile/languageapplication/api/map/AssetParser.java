/*
 * Maps one asset JSON object to an Asset. The fields id, assetType, title, size and resourceLink
 * are required, while a missing or malformed updatedAt becomes null.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.data.entity.Asset;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetParser implements Parseable<Asset> {

    @Override
    public Asset parse(final JSONObject entity) throws JSONException {
        Date updatedAt;
        try {
            // The pattern uses a literal T separator and is read as UTC. DateFormat.parse ignores
            // trailing text such as a zone suffix, but a space instead of T fails and yields null.
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            updatedAt = sdf.parse(entity.getString("updatedAt"));
        } catch (ParseException | JSONException e) {
            updatedAt = null;
        }

        return new Asset(
                entity.getLong("id"),
                entity.getString("assetType"),
                entity.getString("title"),
                entity.getLong("size"),
                entity.getString("resourceLink"),
                updatedAt
        );
    }
}
