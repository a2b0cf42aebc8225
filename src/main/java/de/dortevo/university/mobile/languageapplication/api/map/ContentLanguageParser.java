/*
 * Maps a content language object to a Language with id 0, using "name" for both name fields and
 * the lower-cased "code" for both code fields, and stamps it with the parse time.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.data.entity.Language;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentLanguageParser implements Parseable<Language> {
    @Override
    public Language parse(final JSONObject language) throws JSONException {
        // Locale.ROOT keeps the lower-casing independent of the device language, so "EN" becomes
        // "en" everywhere.
        return new Language(
                0L,
                language.getString("name"),
                language.getString("code").toLowerCase(Locale.ROOT),
                language.getString("code").toLowerCase(Locale.ROOT),
                language.getString("name"),
                new Date()
        );
    }
}
