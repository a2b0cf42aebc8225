/*
 * Upgrades schema 40 to 41 by adding content_languages and audio_feedback columns to
 * api_endpoints, zeroing updated_at on every endpoint row, and creating audio_feedbacks.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings({"ResultOfMethodCallIgnored"})
public class Migration_40_41 extends Migration {

    public Migration_40_41() {
        super(40, 41);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'content_languages' TEXT");
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'audio_feedback' TEXT");
        database.execSQL("UPDATE 'api_endpoints' SET updated_at = 0");

        // In each feedback row, score_type and asset_id cannot be NULL, while language and
        // updated_at may be.
        database.execSQL("CREATE TABLE 'audio_feedbacks' ('id' INTEGER NOT NULL, 'score_type' INTEGER NOT NULL," +
                " 'asset_id' INTEGER NOT" +
                " NULL, 'language' TEXT,  'updated_at' INTEGER, PRIMARY KEY('id'))");
    }
}
