/*
 * Maps a language object to a Language with id 0. "lnCode" is used as given for both code fields,
 * "name" and "nativeName" supply the names, and the parse time is stamped on it. Unlike
 * ContentLanguageParser, the code is not lower-cased.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.data.entity.Language;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageParser implements Parseable<Language> {
    @Override
    public Language parse(JSONObject language) throws JSONException {
        return new Language(
                0L,
                language.getString("name"),
                language.getString("lnCode"),
                language.getString("lnCode"),
                language.getString("nativeName"),
                new Date()
        );
    }
}
