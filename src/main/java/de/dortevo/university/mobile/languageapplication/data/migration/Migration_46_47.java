/*
 * Upgrades schema 46 to 47 by replacing every mesh_settings row with a single row whose id is 1.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings({"ResultOfMethodCallIgnored"})
public class Migration_46_47 extends Migration {

    public Migration_46_47() {
        super(46, 47);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        // Clearing the table first keeps the INSERT from hitting an existing id 1 and leaves the
        // new row as the only one.
        database.execSQL("DELETE FROM 'mesh_settings'");
        // whitelist_enabled is set to 1, both autorun time columns to -1, and both autorun flags
        // to 0.
        database.execSQL("INSERT INTO 'mesh_settings'" +
                "('id', 'whitelist_enabled', 'autorun_at_hours', 'autorun_at_minutes', 'autorun_as_server', 'autorun_enabled') " +
                "VALUES (1, 1, -1, -1, 0, 0)");
    }
}
