/*
 * Upgrades schema 4 to 5 by adding set_password to api_endpoints with an explicit NULL default,
 * then setting updated_at to 0 on every endpoint row.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_4_5 extends Migration {
    public Migration_4_5() {
        super(4, 5);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'set_password' TEXT DEFAULT null");
        database.execSQL("UPDATE api_endpoints SET updated_at = 0");
    }
}
