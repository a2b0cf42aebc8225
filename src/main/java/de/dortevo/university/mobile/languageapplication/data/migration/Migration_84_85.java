/*
 * Moves the schema from 84 to 85 with no structural change, only setting updated_at to 0 on every
 * api_endpoints row.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_84_85 extends Migration {

    public Migration_84_85() {
        super(84, 85);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("UPDATE 'api_endpoints' SET updated_at = 0");
    }
}
