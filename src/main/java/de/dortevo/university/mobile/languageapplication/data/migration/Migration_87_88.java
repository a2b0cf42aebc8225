/*
 * Moves the schema from 87 to 88: adds a current_place column to api_endpoints, which existing
 * rows receive as NULL, then sets updated_at to 0 on each row.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_87_88 extends Migration {

    public Migration_87_88() {
        super(87, 88);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'current_place' TEXT");
        database.execSQL("UPDATE 'api_endpoints' SET updated_at = 0");
    }
}
