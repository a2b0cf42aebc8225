/*
 * Room migration from schema 60 to 61 that adds a nullable monthly_calculated_statistics column to
 * api_endpoints and then sets updated_at to 0 on all of its rows.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_60_61 extends Migration {

    public Migration_60_61() {
        super(60, 61);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'monthly_calculated_statistics' TEXT");
        database.execSQL("UPDATE 'api_endpoints' SET updated_at = 0");
    }
}
