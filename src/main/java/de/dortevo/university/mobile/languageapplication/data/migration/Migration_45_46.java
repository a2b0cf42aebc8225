/*
 * Upgrades schema 45 to 46 without any schema change; it only sets updated_at to 0 on every
 * api_endpoints row.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings({"ResultOfMethodCallIgnored"})
public class Migration_45_46 extends Migration {

    public Migration_45_46() {
        super(45, 46);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        database.execSQL("UPDATE 'api_endpoints' SET updated_at = 0");
    }
}
