/*
 * Room migration from schema 6 to 7 that rebuilds scores through a temporary copy. The old table
 * is renamed, a new one is created with the same indexes, the rows are copied across, and the
 * temporary copy is dropped. The old `index` column's values move into the new REAL value column.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_6_7 extends Migration {

    public Migration_6_7() {
        super(6, 7);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {

        // Both indexes are dropped first because a rename keeps them under their own names on
        // scores_tmp. Recreating them on the new table would otherwise clash with those names.
        database.execSQL("DROP INDEX 'index_scores_content_unit_id'");
        database.execSQL("DROP INDEX 'index_scores_user_id'");
        database.execSQL("ALTER TABLE 'scores' RENAME TO 'scores_tmp'");
        database.execSQL("CREATE TABLE 'scores' (" +
                "'id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "'user_id' TEXT, " +
                "'content_unit_id' INTEGER NOT NULL, " +
                "'value' REAL NOT NULL, " +
                "FOREIGN KEY('user_id') REFERENCES 'users'('user_id') ON UPDATE NO ACTION ON DELETE CASCADE , " +
                "FOREIGN KEY('content_unit_id') REFERENCES 'content_units'('id') ON UPDATE NO ACTION ON DELETE CASCADE " +
                ")");
        database.execSQL("CREATE INDEX 'index_scores_content_unit_id' ON 'scores' ('content_unit_id')");
        database.execSQL("CREATE INDEX 'index_scores_user_id' ON 'scores' ('user_id')");
        database.execSQL("INSERT INTO 'scores'('id', 'user_id', 'content_unit_id', 'value') " +
                "SELECT id, user_id, content_unit_id, `index` FROM 'scores_tmp'");

        database.execSQL("DROP TABLE 'scores_tmp'");
    }
}
