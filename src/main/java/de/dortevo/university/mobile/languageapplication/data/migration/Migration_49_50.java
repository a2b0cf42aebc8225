/*
 * Upgrades schema 49 to 50 by adding a nullable asset_id to methods and setting updated_at to 0 on
 * every methods row, so each existing method carries the oldest timestamp.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings({"ResultOfMethodCallIgnored"})
public class Migration_49_50 extends Migration {

    public Migration_49_50() {
        super(49, 50);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'methods' ADD COLUMN 'asset_id' INTEGER");
        database.execSQL("UPDATE methods SET updated_at = 0");
    }
}
