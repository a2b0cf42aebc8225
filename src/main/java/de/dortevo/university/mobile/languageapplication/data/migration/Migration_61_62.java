/*
 * Room migration from schema 61 to 62 that changes no schema and only sets updated_at to 0 on
 * every row of subjects.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_61_62 extends Migration {

    public Migration_61_62() {
        super(61, 62);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("UPDATE 'subjects' SET updated_at = 0");
    }
}
