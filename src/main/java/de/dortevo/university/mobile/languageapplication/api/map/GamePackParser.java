/*
 * Converts one game pack object into a GamePack. Its "latestUpdate" timestamp is parsed leniently,
 * and the "assetId" of every entry in "assets" is flattened into one comma-separated string. The
 * boolean argument is always false and comes from no JSON field.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import android.annotation.SuppressLint;

import de.dortevo.university.mobile.languageapplication.data.entity.GamePack;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GamePackParser implements Parseable<GamePack> {
    @Override
    public GamePack parse(final JSONObject source) throws JSONException {
        Date updatedAt = null;
        try {
            @SuppressLint("SimpleDateFormat") final DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // replaceFirst trims the fractional seconds to three digits, so ".123456" becomes
            // ".123" and SSS does not take all the digits as one millisecond count. Shorter
            // fractions stay as they are. A timestamp with no fraction fails the pattern and
            // leaves updatedAt null.
            updatedAt = format.parse(source.getString("latestUpdate").replaceFirst("(\\.\\d{3})\\d+", "$1"));
        } catch (ParseException | JSONException ignored) {
        }

        // "assets" is required, and an empty array gives an empty asset string.
        final JSONArray assets = source.getJSONArray("assets");
        final List<Long> assetIds = new ArrayList<>();
        for (int i = 0; i < assets.length(); i++) {
            assetIds.add(assets.getJSONObject(i).getLong("assetId"));
        }

        return new GamePack(
                source.getLong("id"),
                source.getString("tag"),
                source.getString("name"),
                false,
                updatedAt,
                joinLongList(",", assetIds)
        );
    }

    /**
     * For example, [4, 7, 9] with "," gives "4,7,9" and an empty list gives "". String.valueOf
     * turns a null element into "null".
     */
    public static String joinLongList(final String delimiter, final List<Long> numbers) {
        final StringJoiner result = new StringJoiner(delimiter);
        for (final Long number : numbers) {
            result.add(String.valueOf(number));
        }

        return result.toString();
    }
}
