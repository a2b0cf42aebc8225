/*
 * Room migration from schema 66 to 67 that adds a required animal column to creation_batch_users.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_66_67 extends Migration {

    public Migration_66_67() {
        super(66, 67);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        // The DEFAULT fills existing rows, which is what allows the NOT NULL column to be added.
        database.execSQL("ALTER TABLE 'creation_batch_users' ADD COLUMN 'animal' TEXT NOT NULL DEFAULT ''");
    }
}
