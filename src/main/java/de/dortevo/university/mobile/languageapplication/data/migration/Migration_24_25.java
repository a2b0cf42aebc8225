/*
 * Moves the database from schema 24 to 25 by rebuilding subjects with path_color and
 * background_url columns, then setting every stored score value to 0.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_24_25 extends Migration {

    public Migration_24_25() {
        super(24, 25);
    }

    @Override
    public void migrate(@NonNull final SupportSQLiteDatabase database) {
        // Foreign key enforcement is switched off before subjects is renamed and dropped, and
        // switched on again as the last step.
        database.execSQL("PRAGMA foreign_keys = OFF");
        database.execSQL("ALTER TABLE 'subjects' RENAME TO 'subjects_tmp'");
        database.execSQL("CREATE TABLE 'subjects' ('id' INTEGER NOT NULL, 'index' INTEGER NOT NULL, 'title' TEXT, 'language' TEXT, 'path_color' TEXT, 'background_url' TEXT, 'remote_updated_at' INTEGER, 'remote_children_updated_at' INTEGER, 'updated_at' INTEGER, PRIMARY KEY('id'))");
        // Existing rows get empty strings for the two new columns and 0 for updated_at, and the
        // remaining columns carry over as they were.
        database.execSQL("INSERT INTO 'subjects'('id', 'index', 'title', 'language', 'path_color', 'background_url', 'remote_updated_at', 'remote_children_updated_at', 'updated_at') " +
                "SELECT `id`, `index`, `title`, `language`, '', '', `remote_updated_at`, `remote_children_updated_at`, 0 FROM 'subjects_tmp'");
        database.execSQL("DROP TABLE 'subjects_tmp'");
        // Every row in scores gets value 0, whatever it held before.
        database.execSQL("UPDATE 'scores' SET value = 0");
        database.execSQL("PRAGMA foreign_keys = ON");
    }
}
