/*
 * Moves the schema from 91 to 92 by adding five chat endpoint columns to api_endpoints and then
 * setting updated_at to 0 on all of its rows.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_91_92 extends Migration {

    public Migration_91_92() {
        super(91, 92);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'chat_start' TEXT");
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'chat_send' TEXT");
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'chat_check_correct' TEXT");
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'chat_get_correction' TEXT");
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'chat_get_translation' TEXT");
        // Runs after the five ALTER statements, so the rows it updates already hold NULL in each
        // new chat column.
        database.execSQL("UPDATE 'api_endpoints' SET updated_at = 0");
    }
}
