/*
 * Room migration from schema 72 to 73 that adds a keyboards column to api_endpoints and creates an
 * empty keyboards table keyed by id. It then sets updated_at to 0 in both api_endpoints and
 * languages.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_72_73 extends Migration {

    public Migration_72_73() {
        super(72, 73);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'keyboards' TEXT");
        database.execSQL("UPDATE 'api_endpoints' SET updated_at = 0");
        database.execSQL("CREATE TABLE 'keyboards' ('id' INTEGER NOT NULL, 'language' TEXT, 'data' TEXT, 'updated_at' INTEGER, PRIMARY KEY('id'))");
        database.execSQL("UPDATE 'languages' SET updated_at = 0");
    }
}
