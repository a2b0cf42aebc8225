package de.dortevo.university.mobile.languageapplication.data.tools;

import androidx.room.TypeConverter;

import java.util.Date;

/**
 * Room stores a Date as its epoch milliseconds; null stays null both ways.
 */
public class Converters {

    @TypeConverter
    public static Date fromTimestamp(final Long value) {
        return value == null ? null : new Date(value);
    }

    @TypeConverter
    public static Long dateToTimestamp(final Date date) {
        return date == null ? null : date.getTime();
    }
}
