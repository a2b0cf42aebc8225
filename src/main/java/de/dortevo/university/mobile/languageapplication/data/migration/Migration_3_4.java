/*
 * Upgrades schema 3 to 4 by rebuilding user_offline_authentication. The old table is renamed, and
 * a new one is created with a foreign key to users and an authentication_key column. The rows are
 * then copied across and the old table is dropped.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_3_4 extends Migration {
    public Migration_3_4() {
        super(3, 4);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        // A renamed table keeps its indexes, so this index name has to be freed before the new
        // table reuses it.
        database.execSQL("DROP INDEX 'index_user_offline_authentication_user_id'");
        database.execSQL("ALTER TABLE 'user_offline_authentication' RENAME TO" +
                " " +
                "'user_offline_authentication_tmp'");

        database.execSQL("CREATE TABLE 'user_offline_authentication'('user_id' TEXT NOT NULL," +
                " 'password' TEXT, " +
                "'authentication_key' " +
                "TEXT, PRIMARY KEY('user_id'), FOREIGN KEY('user_id') REFERENCES 'users'('user_id') ON UPDATE NO ACTION ON DELETE CASCADE )");

        database.execSQL("CREATE INDEX 'index_user_offline_authentication_user_id' ON 'user_offline_authentication'('user_id')");

        // The old hash column fills password, and authentication_key starts as NULL; duplicate
        // user_id rows in the old table would make this INSERT fail on the new primary key.
        database.execSQL("INSERT INTO 'user_offline_authentication'('user_id', 'password'," +
                "" +
                " 'authentication_key') SELECT user_id, hash, null" +
                " " +
                "FROM" +
                " 'user_offline_authentication_tmp'");

        database.execSQL("DROP TABLE 'user_offline_authentication_tmp'");
    }
}
