/*
 * Moves the schema from 92 to 93 across several tables. api_endpoints gains statistics_event, a
 * new activity_user_feedback table is created, and keywords and content_units gain nullable
 * columns. updated_at is set to 0 on every row of api_endpoints, languages, methods and
 * downloadable_types.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_92_93 extends Migration {

    public Migration_92_93() {
        super(92, 93);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'statistics_event' TEXT");
        database.execSQL("UPDATE 'api_endpoints' SET updated_at = 0");
        // daily_user_marker, content_unit_id, event_type, timestamp and is_device_tablet are NOT
        // NULL with no defaults, so each insert must supply them; feedback, country_code and
        // feedback_selection may be NULL.
        database.execSQL("CREATE TABLE 'activity_user_feedback'('id' INTEGER PRIMARY KEY NOT NULL, 'daily_user_marker' TEXT NOT NULL," +
                "'content_unit_id' INTEGER NOT NULL," +
                "'feedback' TEXT," +
                "'country_code' TEXT," +
                "'feedback_selection' TEXT," +
                "'event_type' TEXT NOT NULL," +
                "'timestamp' TEXT NOT NULL," +
                "'is_device_tablet' INTEGER NOT NULL " +
                ")");
        database.execSQL("UPDATE 'languages' SET updated_at = 0");
        database.execSQL("UPDATE 'methods' SET updated_at = 0");
        database.execSQL("UPDATE 'downloadable_types' SET updated_at = 0");
        database.execSQL("ALTER TABLE 'keywords' ADD COLUMN 'type' TEXT");
        database.execSQL("ALTER TABLE 'content_units' ADD COLUMN 'ai_initial_question' TEXT");
    }
}
