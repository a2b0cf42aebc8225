/*
 * Moves the schema from 85 to 86: api_endpoints gains a game_packs column and has updated_at set
 * to 0, and a new game_packs table is created.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_85_86 extends Migration {

    public Migration_85_86() {
        super(85, 86);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE 'api_endpoints' ADD COLUMN 'game_packs' TEXT");
        database.execSQL("UPDATE 'api_endpoints' SET updated_at = 0");
        // locally_persisted is NOT NULL with no default, so every insert into game_packs must
        // supply it.
        database.execSQL("CREATE TABLE 'game_packs' ('id' INTEGER NOT NULL, 'tag' TEXT," +
                "'name' TEXT, 'locally_persisted' INTEGER NOT NULL, 'assetsIds' TEXT, " +
                "'updated_at' INTEGER, PRIMARY KEY('id'))");
    }
}
