/*
 * Room migration from schema 73 to 74 that creates an empty release_apks table keyed by a non-null
 * TEXT tag, with nullable version and url columns.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_73_74 extends Migration {

    public Migration_73_74() {
        super(73, 74);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("CREATE TABLE 'release_apks'(" +
                "'tag' TEXT PRIMARY KEY NOT NULL, " +
                "'version' TEXT, " +
                "'url' TEXT" +
                ")");
    }
}
