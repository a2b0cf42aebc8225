/*
 * Room migration from schema 71 to 72 that adds nullable username_available and email_available
 * TEXT columns to api_endpoints, then sets updated_at to 0 on every row there.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_71_72 extends Migration {

    public Migration_71_72() {
        super(71, 72);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'username_available' TEXT");
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'email_available' TEXT");
        database.execSQL("UPDATE 'api_endpoints' SET updated_at = 0");
    }
}
