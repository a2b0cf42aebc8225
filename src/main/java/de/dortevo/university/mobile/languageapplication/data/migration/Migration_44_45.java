/*
 * Upgrades schema 44 to 45 by creating consumer_kit_wrapper, whose AUTOINCREMENT id never reuses
 * the ids of deleted rows, with nullable content_url and version text columns.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_44_45 extends Migration {

    public Migration_44_45() {
        super(44, 45);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        database.execSQL("CREATE TABLE 'consumer_kit_wrapper'('id' INTEGER PRIMARY KEY " +
                "AUTOINCREMENT NOT NULL, 'content_url' TEXT, 'version' TEXT)");

    }
}
