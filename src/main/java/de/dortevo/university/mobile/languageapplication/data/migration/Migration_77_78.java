/*
 * Room migration from schema 77 to 78 that adds an icon TEXT column to creation_batches. DEFAULT
 * NULL leaves existing rows with NULL.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_77_78 extends Migration {

    public Migration_77_78() {
        super(77, 78);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'creation_batches' ADD COLUMN 'icon' TEXT DEFAULT NULL");
    }
}
