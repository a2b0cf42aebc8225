/*
 * Moves the schema from 8 to 9 by creating lrs_progress_failed, where each row refers to a users
 * row, plus an index on its user_id column.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_8_9 extends Migration {

    public Migration_8_9() {
        super(8, 9);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        // With ON DELETE CASCADE, deleting a users row also deletes that user's rows here, as long
        // as SQLite foreign key enforcement is on.
        database.execSQL("CREATE TABLE 'lrs_progress_failed'('id' INTEGER NOT NULL, 'user_id' TEXT NOT NULL," +
                " 'method' TEXT, 'headers' TEXT, 'url' TEXT, 'body' TEXT, 'updated_at' INTEGER, " +
                "PRIMARY KEY('id'), " +
                "FOREIGN KEY('user_id') REFERENCES 'users'('user_id') ON UPDATE NO ACTION ON DELETE CASCADE " +
                ")");
        // Lets lookups by user_id, including the cascade checks, use the index instead of scanning
        // the whole table.
        database.execSQL("CREATE INDEX 'index_lrs_progress_failed_user_id' ON 'lrs_progress_failed'('user_id')");
    }
}
