/*
 * Room migration from schema 69 to 70 that adds zipped_content_url_size to content_units as a
 * required integer. The DEFAULT sets existing rows to 0.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_69_70 extends Migration {

    public Migration_69_70() {
        super(69, 70);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'content_units' ADD COLUMN 'zipped_content_url_size' " +
                "INTEGER NOT NULL DEFAULT 0");
    }
}
