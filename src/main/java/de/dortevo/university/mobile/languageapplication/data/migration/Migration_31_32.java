/*
 * Moves the database from schema 31 to 32 by adding an offline_user_information column to
 * api_endpoints and a user_offline_information table of usernames keyed by user id.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_31_32 extends Migration {

    public Migration_31_32() {
        super(31, 32);
    }

    @Override
    public void migrate(@NonNull final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'offline_user_information' TEXT");
        // Every row gets updated_at 0, since the added column is null in all existing rows.
        database.execSQL("UPDATE 'api_endpoints' SET updated_at = 0");
        database.execSQL("CREATE TABLE 'user_offline_information' ('user_id' TEXT NOT NULL, 'username' TEXT, PRIMARY KEY('user_id'))");
    }
}
