/*
 * Moves the schema from 90 to 91 without any structural change, setting updated_at to 0 on every
 * row of methods, downloadables, subjects, chapters, assets and audio_feedbacks.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_90_91 extends Migration {

    public Migration_90_91() {
        super(90, 91);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        // Each UPDATE names a table that must already exist; if one is missing, execSQL throws and
        // the migration fails.
        database.execSQL("UPDATE 'methods' SET updated_at = 0");
        database.execSQL("UPDATE 'downloadables' SET updated_at = 0");
        database.execSQL("UPDATE 'subjects' SET updated_at = 0");
        database.execSQL("UPDATE 'chapters' SET updated_at = 0");
        database.execSQL("UPDATE 'assets' SET updated_at = 0");
        database.execSQL("UPDATE 'audio_feedbacks' SET updated_at = 0");
    }
}
