/*
 * Room migration from schema 78 to 79 that adds a nullable group_color TEXT column to
 * api_endpoints and sets updated_at to 0 on all of its rows.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_78_79 extends Migration {

    public Migration_78_79() {
        super(78, 79);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'group_color' TEXT");
        database.execSQL("UPDATE 'api_endpoints' SET updated_at = 0");
    }
}
