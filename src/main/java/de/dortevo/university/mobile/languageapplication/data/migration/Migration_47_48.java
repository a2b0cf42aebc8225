/*
 * Upgrades schema 47 to 48 by adding a subjects_children_updated_at column to api_endpoints,
 * stored as TEXT and NULL in existing rows, and then zeroing updated_at on every endpoint row.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings({"ResultOfMethodCallIgnored"})
public class Migration_47_48 extends Migration {

    public Migration_47_48() {
        super(47, 48);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'subjects_children_updated_at' TEXT");
        database.execSQL("UPDATE 'api_endpoints' SET updated_at = 0");
    }
}
