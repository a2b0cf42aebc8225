/*
 * Room migration from schema 56 to 57 that adds two nullable columns to lrs_progress_failed: a
 * TEXT error and an INTEGER failed_at. Existing rows get NULL in both.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_56_57 extends Migration {

    public Migration_56_57() {
        super(56, 57);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'lrs_progress_failed' ADD COLUMN 'error' TEXT");
        database.execSQL("ALTER TABLE 'lrs_progress_failed' ADD COLUMN 'failed_at' INTEGER");
    }
}
