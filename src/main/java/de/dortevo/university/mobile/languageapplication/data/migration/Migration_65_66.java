/*
 * Room migration from schema 65 to 66 that adds a nullable INTEGER color column to
 * creation_batches. Existing rows get NULL.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_65_66 extends Migration {

    public Migration_65_66() {
        super(65, 66);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'creation_batches' ADD COLUMN 'color' INTEGER");
    }
}
