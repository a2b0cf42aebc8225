/*
 * Upgrades schema 52 to 53 by adding a nullable storyline_id INTEGER column to content_units;
 * existing rows get NULL and no other table is touched.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings({"ResultOfMethodCallIgnored"})
public class Migration_52_53 extends Migration {

    public Migration_52_53() {
        super(52, 53);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'content_units' ADD COLUMN 'storyline_id' INTEGER");
    }
}
