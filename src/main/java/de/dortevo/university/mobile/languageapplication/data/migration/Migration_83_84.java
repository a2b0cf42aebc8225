/*
 * Moves the schema from 83 to 84 by setting updated_at to 0 on every row of languages; no table
 * structure changes.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_83_84 extends Migration {

    public Migration_83_84() {
        super(83, 84);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("UPDATE 'languages' SET updated_at = 0");
    }
}
