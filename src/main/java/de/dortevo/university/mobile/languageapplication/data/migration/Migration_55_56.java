/*
 * Upgrades schema 55 to 56 by adding a delete_user TEXT column to api_endpoints, which is NULL in
 * existing rows, and then setting updated_at to 0 on every endpoint row.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings({"ResultOfMethodCallIgnored"})
public class Migration_55_56 extends Migration {

    public Migration_55_56() {
        super(55, 56);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'delete_user' TEXT");
        database.execSQL("UPDATE 'api_endpoints' SET updated_at = 0");
    }
}
