/*
 * Room migration from schema 63 to 64 with no schema change. It sets updated_at to 0 on every row
 * of api_endpoints and subjects.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_63_64 extends Migration {

    public Migration_63_64() {
        super(63, 64);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("UPDATE api_endpoints SET updated_at = 0");
        database.execSQL("UPDATE 'subjects' SET updated_at = 0");
    }
}
