/*
 * Room migration from schema 80 to 81 that adds a nullable email TEXT column to users. Existing
 * rows get NULL.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_80_81 extends Migration {

    public Migration_80_81() {
        super(80, 81);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'users' ADD COLUMN 'email' TEXT");
    }
}
