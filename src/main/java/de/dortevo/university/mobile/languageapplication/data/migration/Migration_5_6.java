/*
 * Room migration from schema 5 to 6 that creates lrs_progress. Because user_id is the primary key,
 * the table holds one row per user.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_5_6 extends Migration {

    public Migration_5_6() {
        super(5, 6);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        // ON DELETE CASCADE removes a user's lrs_progress row when that user is deleted from
        // users, as long as SQLite foreign-key enforcement is on.
        database.execSQL("CREATE TABLE 'lrs_progress'(" +
                "'user_id' TEXT NOT NULL, " +
                "'method' TEXT, " +
                "'headers' TEXT, " +
                "'url' TEXT, " +
                "'body' TEXT, " +
                "'updated_at' INTEGER, " +
                "PRIMARY KEY('user_id'), " +
                "FOREIGN KEY('user_id') REFERENCES 'users'('user_id') ON UPDATE NO ACTION ON DELETE CASCADE " +
                ")");
        database.execSQL("CREATE INDEX 'index_lrs_progress_user_id' ON 'lrs_progress'('user_id')");
    }
}
