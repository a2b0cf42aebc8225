/*
 * Moves the database from schema 34 to 35 by creating three separate tables: mesh_settings,
 * mesh_whitelist keyed by mac_address, and mesh_log. None of them declares a foreign key, and no
 * rows are inserted, so mesh_settings starts empty.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_34_35 extends Migration {

    public Migration_34_35() {
        super(34, 35);
    }

    @Override
    public void migrate(@NonNull final SupportSQLiteDatabase database) {
        // Hours and minutes are stored as separate integers, and the three flag columns are
        // integers too, since SQLite has no boolean type.
        database.execSQL("CREATE TABLE 'mesh_settings'('id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 'whitelist_enabled' INTEGER NOT NULL, 'autorun_at_hours' INTEGER NOT NULL, 'autorun_at_minutes' INTEGER NOT NULL, 'autorun_as_server' INTEGER NOT NULL, 'autorun_enabled' INTEGER NOT NULL )");
        database.execSQL("CREATE TABLE 'mesh_whitelist'('mac_address' TEXT PRIMARY KEY NOT NULL, 'name' TEXT )");
        database.execSQL("CREATE TABLE 'mesh_log' ('id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 'mac_address' TEXT, 'mode' TEXT, 'lifecycle' TEXT, 'details' TEXT, 'throwable' TEXT, 'message' TEXT, 'stacktrace' TEXT, 'updated_at' INTEGER)");
    }
}
