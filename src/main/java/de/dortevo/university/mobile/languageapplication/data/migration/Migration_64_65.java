/*
 * Room migration from schema 64 to 65 with no schema change. It only sets updated_at to 0 on every
 * api_endpoints row.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_64_65 extends Migration {

    public Migration_64_65() {
        super(64, 65);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("UPDATE api_endpoints SET updated_at = 0");
    }
}
