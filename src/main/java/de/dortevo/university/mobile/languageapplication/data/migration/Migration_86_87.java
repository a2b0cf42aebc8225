/*
 * Moves the schema from 86 to 87 with no structural change, setting updated_at to 0 on every row
 * of api_endpoints.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_86_87 extends Migration {

    public Migration_86_87() {
        super(86, 87);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("UPDATE 'api_endpoints' SET updated_at = 0");
    }
}
