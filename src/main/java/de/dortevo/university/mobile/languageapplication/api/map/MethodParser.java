/*
 * Maps a learning method object to a Method entity with a required id, index and name. contentUrl
 * is read through Strings.optNullable, and the entity is stamped with the parse time.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.api.tools.Strings;
import de.dortevo.university.mobile.languageapplication.data.entity.Method;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MethodParser implements Parseable<Method> {
    @Override
    public Method parse(final JSONObject item) throws JSONException {
        // optLong returns 0 when "assetId" is absent or not numeric, and 0 becomes null, so a
        // missing asset and an asset id of 0 look the same.
        final long assetId = item.optLong("assetId");
        return new Method(
                item.getLong("id"),
                item.getInt("index"),
                item.getString("name"),
                assetId == 0 ? null : assetId,
                Strings.optNullable(item, "contentUrl"),
                new Date()
        );
    }
}
