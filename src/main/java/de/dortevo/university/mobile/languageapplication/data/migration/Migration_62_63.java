/*
 * Room migration from schema 62 to 63 that adds a nullable downloadable_types column to
 * api_endpoints, sets updated_at to 0 there, and creates an empty downloadable_types table.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_62_63 extends Migration {

    public Migration_62_63() {
        super(62, 63);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'downloadable_types' TEXT");
        database.execSQL("UPDATE 'api_endpoints' SET updated_at = 0");
        // Because id is declared INTEGER PRIMARY KEY, SQLite makes it the rowid alias.
        database.execSQL("CREATE TABLE 'downloadable_types' ('id' INTEGER NOT NULL, 'name' TEXT, 'asset_id' INTEGER, 'updated_at' INTEGER, PRIMARY KEY('id'))");
    }
}
