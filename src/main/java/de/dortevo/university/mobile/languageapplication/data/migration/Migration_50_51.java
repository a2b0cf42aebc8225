/*
 * Upgrades schema 50 to 51 by adding a storyline TEXT column to api_endpoints, which is NULL in
 * existing rows, then setting updated_at to 0 on every endpoint row.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings({"ResultOfMethodCallIgnored"})
public class Migration_50_51 extends Migration {

    public Migration_50_51() {
        super(50, 51);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'storyline' TEXT");
        database.execSQL("UPDATE 'api_endpoints' SET updated_at = 0");
    }
}
