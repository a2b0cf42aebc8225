/*
 * Moves the database from schema 32 to 33 by adding a monthly_offline_personal_statistics column
 * to api_endpoints, null in existing rows, and setting updated_at to 0 in every row.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_32_33 extends Migration {

    public Migration_32_33() {
        super(32, 33);
    }

    @Override
    public void migrate(@NonNull final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'monthly_offline_personal_statistics' TEXT");
        database.execSQL("UPDATE 'api_endpoints' SET updated_at = 0");
    }
}
