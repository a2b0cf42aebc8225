/*
 * Room migration from schema 7 to 8 that replaces lrs_progress with a table keyed by an integer id
 * instead of user_id, so one user can hold several rows.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_7_8 extends Migration {

    public Migration_7_8() {
        super(7, 8);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("DROP INDEX 'index_lrs_progress_user_id'");
        // The old table is dropped rather than copied, so every existing lrs_progress row is lost.
        // The user_id index is then rebuilt on the new table.
        database.execSQL("DROP TABLE 'lrs_progress'");
        database.execSQL("CREATE TABLE 'lrs_progress'(" +
                "'id' INTEGER NOT NULL, " +
                "'user_id' TEXT NOT NULL, " +
                "'method' TEXT, " +
                "'headers' TEXT, " +
                "'url' TEXT, " +
                "'body' TEXT, " +
                "'updated_at' INTEGER, " +
                "PRIMARY KEY('id'), " +
                "FOREIGN KEY('user_id') REFERENCES 'users'('user_id') ON UPDATE NO ACTION ON DELETE CASCADE " +
                ")");
        database.execSQL("CREATE INDEX 'index_lrs_progress_user_id' ON 'lrs_progress'('user_id')");
    }
}
