/*
 * Moves the schema from 88 to 89 without changing any table's structure, setting updated_at to 0
 * on every row of subjects and methods.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_88_89 extends Migration {

    public Migration_88_89() {
        super(88, 89);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("UPDATE 'subjects' SET updated_at = 0");
        database.execSQL("UPDATE 'methods' SET updated_at = 0");
    }
}
