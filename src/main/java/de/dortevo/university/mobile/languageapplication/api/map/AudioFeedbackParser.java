/*
 * Maps an audio feedback JSON object to an AudioFeedback. languageCode is read through
 * Strings.optNullable, and the date is the moment of parsing rather than a value from the JSON.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import de.dortevo.university.mobile.languageapplication.api.tools.Strings;
import de.dortevo.university.mobile.languageapplication.data.entity.AudioFeedback;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioFeedbackParser implements Parseable<AudioFeedback> {

    @Override
    public AudioFeedback parse(final JSONObject entity) throws JSONException {
        return new AudioFeedback(
            entity.getLong("id"),
            entity.getInt("scoreType"),
            entity.getLong("assetId"),
            Strings.optNullable(entity, "languageCode"),
            entity.getString("audioFeedbackType"),
            new Date()
        );
    }
}
