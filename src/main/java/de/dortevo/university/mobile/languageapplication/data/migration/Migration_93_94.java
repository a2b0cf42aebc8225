/*
 * Moves the schema from 93 to 94: audio_feedbacks gains an audio_feedback_type column, NULL in
 * existing rows, and updated_at is set to 0 on every row of api_endpoints and audio_feedbacks.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_93_94 extends Migration {

    public Migration_93_94() {
        super(93, 94);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'audio_feedbacks' ADD COLUMN 'audio_feedback_type' TEXT");
        database.execSQL("UPDATE 'api_endpoints' SET updated_at = 0");
        database.execSQL("UPDATE 'audio_feedbacks' SET updated_at = 0");
    }
}
