/*
 * Room migration from schema 58 to 59 that adds a nullable name column to both spot configuration
 * tables.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_58_59 extends Migration {

    public Migration_58_59() {
        super(58, 59);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'spot_server_configuration' ADD COLUMN 'name' TEXT");
        database.execSQL("ALTER TABLE 'spot_client_configuration' ADD COLUMN 'name' TEXT");
        // The DEFAULT is required because SQLite refuses to add a NOT NULL column without one;
        // existing rows get 0.
        database.execSQL("ALTER TABLE 'spot_client_configuration' ADD COLUMN 'connected' " +
                "INTEGER NOT NULL DEFAULT 0");
    }
}
