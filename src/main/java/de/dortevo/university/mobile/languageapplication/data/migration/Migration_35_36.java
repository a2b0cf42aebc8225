/*
 * Moves the database from schema 35 to 36 by adding a section column to chapters, null by default,
 * and setting updated_at to 0 in every chapter row.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_35_36 extends Migration {

    public Migration_35_36() {
        super(35, 36);
    }

    @Override
    public void migrate(@NonNull final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'chapters' ADD COLUMN 'section' TEXT DEFAULT null");
        database.execSQL("UPDATE chapters SET updated_at = 0");
    }
}
