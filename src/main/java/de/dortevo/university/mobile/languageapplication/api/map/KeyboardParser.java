/*
 * Wraps a keyboard layout response in a Keyboard entity that stores the whole JSON text. The
 * language comes from setLanguage when it was called, otherwise from "languageCode". The language
 * field persists across calls, so after one setLanguage every later parse on the same instance is
 * tagged with it.
 */
package de.dortevo.university.mobile.languageapplication.api.map;

import android.annotation.SuppressLint;

import de.dortevo.university.mobile.languageapplication.data.entity.Keyboard;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyboardParser implements Parseable<Keyboard> {
    private String language;

    public void setLanguage(final String language) {
        this.language = language;
    }

    @Override
    public Keyboard parse(final JSONObject source) throws JSONException {
        // Throws when the keyboard layout is missing
        source.getJSONArray("keyboard");

        // Stays null when "updatedAt" is absent or does not start with the "yyyy-MM-dd'T'HH:mm:ss"
        // form, read as UTC. DateFormat.parse reads only the leading text, so trailing fractions
        // or zone text are ignored.
        Date updatedAt = null;
        try {
            @SuppressLint("SimpleDateFormat") final DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            updatedAt = format.parse(source.getString("updatedAt"));
        } catch (ParseException | JSONException ignored) {
        }

        // The id is 0.
        return new Keyboard(
                0L,
                this.language != null ? this.language : source.getString("languageCode"),
                source.toString(),
                updatedAt
        );
    }
}
