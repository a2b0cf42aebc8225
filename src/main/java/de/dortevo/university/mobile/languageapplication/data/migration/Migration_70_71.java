/*
 * Room migration from schema 70 to 71 that adds a nullable INTEGER updated_at column to
 * creation_batches. Existing rows get NULL.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_70_71 extends Migration {

    public Migration_70_71() {
        super(70, 71);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'creation_batches' ADD COLUMN 'updated_at' INTEGER");
    }
}
