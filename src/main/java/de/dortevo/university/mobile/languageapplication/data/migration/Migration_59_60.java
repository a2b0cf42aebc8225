/*
 * Room migration from schema 59 to 60 that rebuilds spot_client_configuration with name as its
 * primary key in place of the id column.
 */
package de.dortevo.university.mobile.languageapplication.data.migration;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration_59_60 extends Migration {

    public Migration_59_60() {
        super(59, 60);
    }

    @Override
    public void migrate(final SupportSQLiteDatabase database) {
        // The table is dropped rather than copied, so every existing client row is discarded and
        // the new table starts empty.
        database.execSQL("DROP TABLE 'spot_client_configuration'");
        database.execSQL("CREATE TABLE 'spot_client_configuration'(" +
                "'name' TEXT PRIMARY KEY NOT NULL DEFAULT \"\", " +
                "'ip' TEXT, " +
                "'features' TEXT, " +
                "'options' TEXT, " +
                "'connected' INTEGER NOT NULL DEFAULT 0" +
                ")");
    }
}
