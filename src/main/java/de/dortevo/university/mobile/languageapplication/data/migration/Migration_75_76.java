/*
 * Room migration from schema 75 to 76 that adds a nullable index TEXT column to api_endpoints and
 * sets updated_at to 0 on every row there.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_75_76 extends Migration {

    public Migration_75_76() {
        super(75, 76);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'index' TEXT");
        database.execSQL("UPDATE 'api_endpoints' SET updated_at = 0");
    }
}
