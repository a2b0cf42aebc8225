/*
 * Upgrades schema 53 to 54 without changing the schema: every chapters row has updated_at set to
 * 0, the same reset that other steps apply to their tables.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings({"ResultOfMethodCallIgnored"})
public class Migration_53_54 extends Migration {

    public Migration_53_54() {
        super(53, 54);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        database.execSQL("UPDATE chapters SET updated_at = 0");
    }
}
