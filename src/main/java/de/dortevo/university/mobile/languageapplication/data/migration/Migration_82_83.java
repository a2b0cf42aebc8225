/*
 * Moves the schema from 82 to 83: adds a nickname column to api_endpoints, sets updated_at to 0 on
 * its rows, and creates a nickname table keyed by user_id.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_82_83 extends Migration {

    public Migration_82_83() {
        super(82, 83);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'nickname' TEXT");
        database.execSQL("UPDATE 'api_endpoints' SET updated_at = 0");
        database.execSQL("CREATE TABLE 'nickname'('user_id' TEXT PRIMARY KEY NOT NULL, 'nickname' TEXT)");
    }
}
