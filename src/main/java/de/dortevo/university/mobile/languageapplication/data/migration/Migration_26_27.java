/*
 * Moves the database from schema 26 to 27 by replacing latest_user_chapter with a table keyed by
 * user and subject. The old rows are dropped, not copied, so no user has a latest chapter stored
 * right after the upgrade.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_26_27 extends Migration {

    public Migration_26_27() {
        super(26, 27);
    }

    @Override
    public void migrate(@NonNull final SupportSQLiteDatabase database) {
        // Both old indexes are dropped by name before their table. The new table then gets three
        // indexes, one for each foreign key column.
        database.execSQL("DROP INDEX 'index_latest_user_chapter_user_id'");
        database.execSQL("DROP INDEX 'index_latest_user_chapter_chapter_id'");
        database.execSQL("DROP TABLE 'latest_user_chapter'");
        // The composite key allows one row per user and subject. chapter_id may be null, and
        // deleting the referenced user, subject or chapter deletes the row.
        database.execSQL("CREATE TABLE 'latest_user_chapter' ('user_id' TEXT NOT NULL, 'subject_id' INTEGER NOT NULL, 'chapter_id' INTEGER, PRIMARY KEY('user_id', 'subject_id'), FOREIGN KEY('user_id') REFERENCES 'users'('user_id') ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY('subject_id') REFERENCES 'subjects'('id') ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY('chapter_id') REFERENCES 'chapters'('id') ON UPDATE NO ACTION ON DELETE CASCADE )");
        database.execSQL("CREATE INDEX 'index_latest_user_chapter_user_id' ON 'latest_user_chapter' ('user_id')");
        database.execSQL("CREATE INDEX 'index_latest_user_chapter_subject_id' ON 'latest_user_chapter' ('subject_id')");
        database.execSQL("CREATE INDEX 'index_latest_user_chapter_chapter_id' ON 'latest_user_chapter' ('chapter_id')");
    }
}
