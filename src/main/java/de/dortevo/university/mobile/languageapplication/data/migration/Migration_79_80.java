/*
 * Room migration from schema 79 to 80 that adds five nullable TEXT columns for
 * consumer_kit_wrapper endpoints to api_endpoints.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_79_80 extends Migration {

    public Migration_79_80() {
        super(79, 80);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'consumer_kit_wrapper_library' TEXT");
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'consumer_kit_wrapper_active' TEXT");
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'consumer_kit_wrapper_manage' TEXT");
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'consumer_kit_wrapper_tag_list' TEXT");
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'consumer_kit_wrapper_tag_create' TEXT");
        // Runs after all five columns exist and sets updated_at to 0 on every api_endpoints row,
        // while the new columns are still NULL.
        database.execSQL("UPDATE 'api_endpoints' SET updated_at = 0");
    }
}
