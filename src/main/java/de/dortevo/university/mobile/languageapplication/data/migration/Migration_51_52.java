/*
 * Upgrades schema 51 to 52 by adding a label column to creation_batches that cannot be NULL.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings({"ResultOfMethodCallIgnored"})
public class Migration_51_52 extends Migration {

    public Migration_51_52() {
        super(51, 52);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        // SQLite rejects an added NOT NULL column that has no non-NULL default; the DEFAULT here
        // fills the label of every existing batch.
        database.execSQL("ALTER TABLE 'creation_batches' ADD COLUMN 'label' TEXT NOT NULL DEFAULT ''");
    }
}
