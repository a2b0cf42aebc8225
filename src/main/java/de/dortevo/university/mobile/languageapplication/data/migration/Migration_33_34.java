/*
 * Moves the database from schema 33 to 34 by adding a generate_users_batch column to
 * api_endpoints, null in existing rows, and setting updated_at to 0 in every row.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_33_34 extends Migration {

    public Migration_33_34() {
        super(33, 34);
    }

    @Override
    public void migrate(@NonNull final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'generate_users_batch' TEXT");
        database.execSQL("UPDATE 'api_endpoints' SET updated_at = 0");
    }
}
