/*
 * Moves the database from schema 36 to 37 by adding a downloadables column to api_endpoints,
 * resetting updated_at there to 0, and creating a downloadables table keyed by id with language,
 * title, type and content_url.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_36_37 extends Migration {

    public Migration_36_37() {
        super(36, 37);
    }

    @Override
    public void migrate(@NonNull final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'downloadables' TEXT");
        database.execSQL("UPDATE 'api_endpoints' SET updated_at = 0");
        database.execSQL("CREATE TABLE 'downloadables' ('id' INTEGER NOT NULL, 'language' TEXT, 'title' TEXT, 'type' TEXT, 'content_url' TEXT, 'updated_at' INTEGER, PRIMARY KEY('id'))");
    }
}
