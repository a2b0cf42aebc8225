/*
 * Moves the database from schema 25 to 26 by adding a score_logs table with an autoincrement id,
 * whose rows are deleted along with their user, plus an index on user_id.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_25_26 extends Migration {

    public Migration_25_26() {
        super(25, 26);
    }

    @Override
    public void migrate(@NonNull final SupportSQLiteDatabase database) {
        database.execSQL("CREATE TABLE 'score_logs' ('id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 'user_id' TEXT, 'content_unit_id' INTEGER NOT NULL, 'value' REAL NOT NULL, 'updated_at' INTEGER, FOREIGN KEY('user_id') REFERENCES 'users'('user_id') ON UPDATE NO ACTION ON DELETE CASCADE)");
        database.execSQL("CREATE INDEX 'index_score_logs_user_id' ON 'score_logs' ('user_id')");
    }
}
